package sample;

/**
 * Test debuggee that waits until it is killed.
 */
public class Idle {
    public static void main(String[] args) throws Exception {
        Thread.sleep(60000);
    }
}
