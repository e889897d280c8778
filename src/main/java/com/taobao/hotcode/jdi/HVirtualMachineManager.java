/*
 * Extends the JDK's VirtualMachineManagerImpl but forwards calls to another VirtualMachineManager.
 * createVirtualMachine wraps the connection in a ConnectionWrapper and builds the VM through the
 * underlying manager. It then tells the configured VMConnectionController about the new VM, and
 * uses VmUtil checks to choose between the raw VM and an HWrapper wrapper. In the connector and
 * version queries and in createVirtualMachine, failures go to ExceptionFilter.processException,
 * and its return value is cast and returned as the result.
 */
package com.taobao.hotcode.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.taobao.hotcode.jdi.exceptionfilter.ExceptionFilter;
import com.taobao.hotcode.jdi.util.Configuration;
import com.taobao.hotcode.jdi.util.ConnectionWrapper;
import com.taobao.hotcode.jdi.util.VMConnectionController;
import com.taobao.hotcode.jdi.util.VmUtil;
import com.taobao.hotcode.jdi.util.log.Logger;

import java.io.IOException;
import java.util.List;

public class HVirtualMachineManager extends com.sun.tools.jdi.VirtualMachineManagerImpl implements VirtualMachineManager {

    private final VirtualMachineManager underlying;
    private final static Logger logger = Logger.getLogger("VMManager");

    public HVirtualMachineManager(VirtualMachineManager underlying){

        this.underlying = underlying;
    }

    @Override
    public List<Connector> allConnectors() {
        // The superclass constructor lists the connectors before underlying is set.
        return this.underlying == null ? super.allConnectors() : this.underlying.allConnectors();
    }

    @Override
    public List<AttachingConnector> attachingConnectors() {
        // Assumes construction has finished: underlying is dereferenced without the null check
        // used in allConnectors.
        return this.underlying.attachingConnectors();
    }

    @Override
    public List<VirtualMachine> connectedVirtualMachines() {

        // Every connected VM is wrapped here, without the VmUtil test that createVirtualMachine
        // applies.
        return HWrapper.wrapVirtualMachines(this.underlying.connectedVirtualMachines());
    }

    /**
     * Connections that are already wrapped come back unchanged, and the controller is not notified
     * again. When no controller is configured, a ConnectionWrapper is still built, with a null
     * controller.
     */
    private Connection wrapConnection(Connection connection){

        VMConnectionController controller = Configuration.getInstance().getVMConnectionController();
        
        Connection result = connection;

        //if we already wrapped it, there is no need to wrap again
        if(result instanceof ConnectionWrapper){

            return result;
        }

        result = new ConnectionWrapper(controller, result);

        if(controller != null){

            // The controller receives the original connection, then the wrapped one.
            controller.onConnectionWrapped(connection, result);
        }

        return result;
    }

    private void afterVMCreation(VirtualMachine vm, Connection con){

        final VMConnectionController controller = Configuration.getInstance().getVMConnectionController();

        if(controller != null){

            controller.onVirtualMachineCreated(con, vm);
        }
    }

    @Override
    public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {

        try{
            final Connection wrappedConnection = this.wrapConnection(connection);
            // A null process selects the one-argument overload; createVirtualMachine(Connection)
            // relies on this by passing null.
            final VirtualMachine nonwrappedJVM = process == null
                    ? this.underlying.createVirtualMachine(wrappedConnection) : this.underlying.createVirtualMachine(wrappedConnection, process);

            // The controller sees the wrapped connection and the raw VM before any VM wrapping.
            this.afterVMCreation(nonwrappedJVM, wrappedConnection);

            logger.info("Detected JVM class : " + nonwrappedJVM.getClass().getName());

            // The wrapper is built before the check, so HWrapper.wrap runs even when the raw VM is
            // returned.
            final VirtualMachine wrappedJVM = HWrapper.wrap(nonwrappedJVM);

            // The raw VM is returned only when VmUtil reports it is not a hotcode VM and it is not
            // Eclipse's implementation. Eclipse VMs are always wrapped.
            if(VmUtil.isNotHotCodeVm(nonwrappedJVM) && !VmUtil.isEclipseVMImpl(nonwrappedJVM)){

                logger.info("Nonwrapped VM : " + nonwrappedJVM.getClass().getName());
                return nonwrappedJVM;
            }
            else {

                logger.info("Wrapped VM : " + wrappedJVM.getClass().getName());
                return wrappedJVM;
            }
        }
        catch (IOException ex) {

            // IOExceptions are only logged through ExceptionFilter and then rethrown unchanged.
            ExceptionFilter.logException(this, ex);

            throw ex;
        }
        catch(RuntimeException thr){

            // Only RuntimeException is caught here; Errors propagate to the caller.
            return (VirtualMachine) ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public VirtualMachine createVirtualMachine(Connection connection)
            throws IOException {

        return this.createVirtualMachine(connection, null);
    }

    @Override
    public LaunchingConnector defaultConnector() {
        try{
            return this.underlying.defaultConnector();
        }
        catch(Throwable thr){
            return (LaunchingConnector) ExceptionFilter.processException(this, thr);
        }
    }

    @Override
    public List<LaunchingConnector> launchingConnectors(){
        try{
            // Same construction-time null check as allConnectors, falling back to the superclass
            // list.
            return this.underlying == null ? super.launchingConnectors() : this.underlying.launchingConnectors();
        }
        catch(Throwable thr){
            return (List) ExceptionFilter.processException(this, thr);
        }

    }

    @Override
    public List<ListeningConnector> listeningConnectors(){
        try{
            return this.underlying.listeningConnectors();
        }
        catch(Throwable thr){

            return (List) ExceptionFilter.processException(this, thr);
        }

    }

    @Override
    public int majorInterfaceVersion(){
        try{
            return this.underlying.majorInterfaceVersion();
        }
        catch(Throwable thr){
            // processException must return an Integer here; a null result would throw
            // NullPointerException on unboxing.
            return ((Integer)ExceptionFilter.processException(this, thr)).intValue();
        }

    }

    @Override
    public int minorInterfaceVersion(){
        try{
            return this.underlying.minorInterfaceVersion();
        }
        catch(Throwable thr){
            return ((Integer)ExceptionFilter.processException(this, thr)).intValue();
        }

    }
}
