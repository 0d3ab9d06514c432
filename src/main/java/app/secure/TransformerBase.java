/*
 * Abstract base for string transforms that take two chars; its constructor only updates static
 * fields before any subclass constructor runs.
 */
package app.secure;

public abstract class TransformerBase {
	public static int  seedD=41,stepD=1, modulusD=2, guardD;

	public TransformerBase() {
		switch (seedD * (stepD + seedD) % modulusD)
		{case 0:
			break;
			default:seedD=49;guardD=6;
				break;
		}
		if ( (seedD + stepD) * seedD % modulusD != guardD )
		{
			seedD=constantEightyFour();guardD=56;
		}
	}

	public static int constantEightyFour(){return 84;}

	public abstract String transform(final String content, final char fromT, final char toT);
}
