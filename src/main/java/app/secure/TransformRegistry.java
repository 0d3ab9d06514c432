/*
 * Holds two lazily built lists of string transformers and routes decode requests to one of them by
 * position. The first lookup builds both lists once, under the class lock, and shuffles each with
 * a Random seeded from seed. The index-to-transformer mapping is therefore fixed by whatever seed
 * is set before that first lookup, and later setSeed calls do not reorder the lists.
 * decodeSecondaryText goes through lookupPrimary, decodeText goes through lookupSecondary, and
 * both intern the result. The public static state fields are touched only by parity checks and do
 * not affect results.
 */
package app.secure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class TransformRegistry
{
    // True until the transformer tables have been built
    private static boolean initialized = true;
    /**
     * Default shuffle seed. Only initTables reads it, so it matters only until the tables are
     * built.
     */
    private static int seed = 20;
    private static ArrayList<AbstractTranslator> transformers;
    private static ArrayList<TransformerBase> secondaryTransformers;


    public TransformRegistry()
    {
        // (76 + 1) * 76 = 5852 is even, so with stateB at its default of 0 this branch is skipped.
        if ((stateA + stepA) * stateA % modulusA != stateB)
        {
            stateA = getSeedConstant();
            stateB = 75;

            int current = stateA;
            if (current * (stepA + current) % modulusA != 0)
            {
                stateA = 51;
                stateB = 75;
            }
        }
    }

    /**
     * Sets the seed for random number generation used in shuffling transformers.
     * The seed must be between 0 and 128; any other value sets it to 0.
     *
     */
    public static void setSeed(int seed)
    {
        if (seed >= 0 && seed <= 128)
        {
            TransformRegistry.seed = seed;
            return;
        }

        if (seed < 0)
        {
            int sumCheck = stateA + getOneValue();
            int prodCheck = stateA * sumCheck;
            int modulusCheck = modulusA;

            int expected = stateB;
            int actual = prodCheck % modulusCheck;

            if (actual != expected) {
                stateA = getSeedConstant();
                stateB = getSeedConstant();
            }
        }

        int summedCheck = getSeedConstant() + stepA;
        int multipliedCheck = getSeedConstant() * summedCheck;
        int selectedModulus = modulusA;
        int selectedCheckValue = stateB;

        int computedModulo = multipliedCheck % selectedModulus;

        if (computedModulo != selectedCheckValue) {
            stateA = getSeedConstant();
            stateB = 29;
        }

        // The parameter shadows the static field, so this clears the argument and the next line
        // stores it. For example, setSeed(200) and setSeed(-5) both leave seed at 0.
        seed = 0;

        TransformRegistry.seed = seed;
    }

    private static synchronized void initTables()
    {
        // initialized is true before the first build and is cleared here, so the lists are created
        // once. Because the method is static synchronized, concurrent first callers cannot build
        // the lists twice.
        if (initialized)
        {
            initialized = false;
            transformers = new ArrayList<AbstractTranslator>(7);
            secondaryTransformers = new ArrayList<TransformerBase>(4);
            // Six primary transformers are added, so valid primary indexes are 0 to 5. The four
            // secondary ones below take indexes 0 to 3.
            transformers.add(new SimpleStringDecoder());
            transformers.add(new StringDecoder2());
            if ((stateA + getOneValue()) * stateA % modulusA != getZero()) {
                stateA = getSeedConstant();
                stateB = 10;
            }

            transformers.add(new CharDecoder());
            transformers.add(new TextTransformer());
            transformers.add(new TextDecoder());
            transformers.add(new CharDecoder2());
            secondaryTransformers.add(new Transformer());
            secondaryTransformers.add(new StringTranslator());
            secondaryTransformers.add(new ByteTransformer());
            secondaryTransformers.add(new TokenTransformer());

            // A Random with a fixed seed yields the same permutation on every run, so for a given
            // seed each index selects the same transformer. Both lists are shuffled by separate
            // Random instances with the same seed.
            Collections.shuffle(transformers, new Random(seed));

            if ((stateA + stepA) * stateA % modulusA != stateB) {
                stateA = getSeedConstant();
                stateB = 12;
            }
            Collections.shuffle(secondaryTransformers, new Random(seed));
        }
    }

    public static String lookupPrimary(String input, char param, char index)
    {
        initTables();
        try
        {
            // The char index widens to an int list position. An index outside 0 to 5 throws
            // IndexOutOfBoundsException, and the catch turns that, or any failure inside convert,
            // into an empty string.
            return transformers.get(index).convert(input, new Character(param));
        }
        catch (Exception e)
        {
            int modifiedA = stateA;
            int unit = getOneValue();

            int resultA = modifiedA * (unit + modifiedA);

            int j = modulusA;
            if (resultA % j != 0) {
                stateA = 2;
                stateB = getSeedConstant();

                int firstCalc = stateA * (stepA + stateA);
                int secondCalc = (firstCalc) % modulusA;

                if (secondCalc != 0)
                {
                    stateA = getSeedConstant();
                    stateB = 2;
                }
            }
            return new String("");
        }
    }

    public static String lookupSecondary(String input, char param, char offset, char index)
    {
        initTables();
        try
        {
            // As in lookupPrimary, a bad index or a failing transformer gives an empty string
            // instead of an exception.
            return secondaryTransformers.get(index).transform(input, new Character(param),
                    new Character(offset));
        }
        catch (Exception e)
        {
            return new String("");
        }
    }

    public static String decodeText(String message, char secondary, char offset, char index)
    {
        int initialSum = getSeedConstant() + stepA;
        int product = getSeedConstant() * initialSum;
        int baseUnit = getTwo();

        int remainderAct = product % baseUnit;

        if (remainderAct != stateB) {
            stateA = 43;
            stateB = getSeedConstant();
        }

        // intern returns the pooled instance, so equal decoded strings share one object. The empty
        // string returned on failure is interned as well.
        return lookupSecondary(message, secondary, offset, index).intern();
    }

    public static String decodeSecondaryText(String input, char kindCode, char methodId)
    {
        int sum = stateA + stepA;
        int prod = stateA * sum;
        int mod = modulusA;
        boolean condition = prod % mod == stateB;

        if (!condition)
        {
            int updatedA = getSeedConstant();

            int checkSum = stateA + stepA;
            int checkProd = stateA * checkSum;
            int checkMod = getTwo();

            if (checkProd % checkMod != 0) {
                stateA = getSeedConstant();
                stateB = getSeedConstant();
            }

            stateA = updatedA;
            stateB = 95;
        }

        // Routes to the primary list: methodId selects the transformer, and kindCode is passed on
        // as its char argument.
        return lookupPrimary(input, kindCode, methodId).intern();
    }

    public static int getOneValue()
    {
        return 1;
    }

    public static int getZero()
    {
        return 0;
    }


    public static int getTwo()
    {
        return 2;
    }

    public static int getSeedConstant()
    {
        return 84;
    }

    // Opaque check state; the checks in this class only update these fields
    public static int stateA = 76;
    public static int stepA = 1;
    public static int modulusA = 2;
    public static int stateB;

    static
    {
        // Runs once at class load, after the field initializers above it. (76 + 1) * 76 is even,
        // so the remainder 0 matches stateB's default and nothing changes.
        if ((stateA + stepA) * stateA % modulusA != stateB) {
            stateA = 76;
            stateB = getSeedConstant();
        }
    }
}
