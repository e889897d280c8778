/*
 * Adds 1, 2 and 3 and prints "sum 6".
 */
package demo;

public class App {
    public static void main(String[] args) {
        int sum = 0;
        for (int i = 1; i <= 3; i++) {
            sum += i;
        }
        System.out.println("sum " + sum);
    }
}
