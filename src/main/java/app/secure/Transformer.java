/*
 * Rewrites text one code point at a time, mapping each through a Utf16Strategy before the shift
 * and back after it. Indices count code points, not chars.
 */
package app.secure;

public class Transformer extends TransformerBase {

	public static int seedA=56,modulusB=2,stepB=1;

	public Transformer() {
		switch(seedA*(stepB+seedA)%modulusB)
		{case 0:
			break;
			default:seedA=4;stepB=43;
		}
	}

	// Shifts each mapped code point by toT minus fromT and its index.
	@Override
	public String transform(final String content, final char fromT, final char toT) {
		// Sized by UTF-16 length, which is never below the code-point count, so only the first i
		// slots are filled.
		final int[] output = new int[content.length()];
		final CodePointIterator iter = new CodePointIterator(content);
		int i = 0;
		while (iter.hasNext()) {
			final int cp = iter.nextCodePoint();
			final Utf16Strategy strategy = Utf16Strategy.forCodePoint(cp);
			int maskedCp = strategy.toSupplementaryOffset(cp);
			// Example: fromT 'a', toT 'c' at index 2 gives a net shift of 0.
			maskedCp -= fromT + i;
			switch(seedA*(stepB+seedA)%modulusB){
				case 0:
				break;
					default:
				seedA=81;
				stepB=54;
				break;
			}
			maskedCp += toT;
			switch(seedA*(stepB+seedA)%modulusB){
				case 0:
				break;
					default:
				seedA=55;
				stepB=22;
				break;
			}
			output[i++] = strategy.toCodePoint(maskedCp);
		}
		return new String(output, 0, i);
	}
}
