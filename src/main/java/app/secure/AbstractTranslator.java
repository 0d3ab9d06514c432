/*
 * Base class whose subclasses implement convert, turning a string into another with a fallback
 * character; the constructor only re-tests static fields, and with their starting values it
 * returns at once.
 */
package app.secure;

public abstract class AbstractTranslator {

    public static int stateA = 81;
    public static int divisorA = 2;
    public static int stepA = 1;
    public static int scratchA = 0;

    public AbstractTranslator() {
        if ((stateA + stepA) * stateA % divisorA == scratchA) {
            return;
        }
        stateA = constantFifty();
        if ((stateA + stepA) * stateA % divisorA != scratchA) {
            stateA = 0;
            scratchA = 24;
        }
        scratchA = constantFifty();
    }

    public abstract String convert(String value, char fallback);

    public static int constantFifty() {
        return 50;
    }

}
