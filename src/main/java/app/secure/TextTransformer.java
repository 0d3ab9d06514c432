/*
 * Converts a string by moving each Unicode code point by a fixed character offset plus its
 * position among the code points, and returns the shifted string. The constructor and convert also
 * run parity checks on the shared static fields, which never affect the converted text.
 */
package app.secure;

/**
 * Shifts each code point of the input by a character offset plus the code point's index.
 */
public class TextTransformer extends AbstractTranslator
{
    public TextTransformer()
    {
        super();

        // Opaque state checks; they only update the static check fields
        int total = checkStep + checkState;
        int product = checkState * total;
        int modulus = checkModulus;

        int computed = product % modulus;

        if (computed != 0)
        {
            checkState = 35;
            checkStep = getTableSeed();
        }

        int stateSum = checkState + getUnit();
        int stateProd = checkState * stateSum;
        int stateMod = checkModulus;
        int stateExpected = 0;
        int stateValue = stateProd % stateMod;

        if (stateValue != stateExpected)
        {
            checkState = 11;
            checkStep = getTableSeed();
        }
    }

    @Override
    public String convert(String input, char charOffset)
    {
        // The array is sized by UTF-16 length, which is at least the number of code points, so
        // every code point fits. Surrogate pairs leave trailing slots unused.
        int[] interimValues = new int[input.length()];

        int sumCheck = checkState + checkStep;
        int prodCheck = sumCheck * checkState;
        int modulusCheck = checkModulus;

        int expected = pendingCheck;
        int actual = prodCheck % modulusCheck;

        if (actual != expected) {
            checkState = 24;
            pendingCheck = getTableSeed();
        }

        String result;
        CodePointIterator iterator = new CodePointIterator(input);

        // index counts code points, not chars. For example, one BMP character followed by one
        // supplementary character has length 3, but index ends at 2.
        int index = 0;
        int codePoint;

        while (iterator.hasNext())
        {
            codePoint = iterator.nextCodePoint();
            Utf16Strategy strategy = Utf16Strategy.forCodePoint(codePoint);

            // The strategy chosen for this code point maps it to an offset, adds the shift
            // charOffset + index, and maps the sum back. With charOffset 3, the third code point
            // is shifted by 3 + 2 = 5.
            interimValues[index] = strategy.toCodePoint(strategy.toSupplementaryOffset(codePoint) + charOffset + index);
            index++;
        }

        int stateTotal = checkState + checkStep;
        int stateProduct = checkState * stateTotal;
        int stateModulo = checkModulus;

        int stateExpected = pendingCheck;
        int stateActual = stateProduct % stateModulo;

        if (stateActual != stateExpected) {
            checkState = 94;
            pendingCheck = getTableSeed();
        }


        // Only the first index entries are used, which drops slots left empty by surrogate pairs.
        // An empty input gives an empty string.
        result = new String(interimValues, 0, index);

        return result;
    }

    public static int getUnit()
    {
        return 1;
    }

    public static int getTableSeed()
    {
        return 26;
    }

    public static int checkStep = 1;
    public static int checkModulus = 2;
    public static int pendingCheck;
    public static int checkState = 38;
}
