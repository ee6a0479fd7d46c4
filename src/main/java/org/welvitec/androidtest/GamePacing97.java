package org.welvitec.androidtest;

/** Speed-quantized fixed-step accumulator. */
final class GamePacing97 {

	interface Engine {
		int frameMs(int speedIndex);

		void step();
	}

	/**
	 * Returns the index of an exact match in MatchSetup.FRAME_MS, or 6 when nothing matches.
	 */
	static int speedIndex(double speed) {
		for (int i = 0; i < MatchSetup.FRAME_MS.length; i++) {
			if (speed == MatchSetup.FRAME_MS[i]) return i;
		}
		return 6;
	}

	/**
	 * Converts accumulated wall time into whole engine steps, bounded so a long
	 * pause cannot create an unbounded catch-up burst.
	 */
	static double advance(double accumulator, double frameMs, double speedMultiplier, Engine engine) {
		int speedIndex = speedIndex(frameMs);
		// At most 32 steps run per call. Leftover time stays in the returned accumulator.
		for (int i = 0; i < 32; i++) {
			int advertised = engine.frameMs(speedIndex);
			// Below 42 ms the engine period is scaled by frameMs / 42, so an advertised 42 with
			// frameMs 21 gives 21. A non-positive advertised value falls back to frameMs.
			double period = advertised > 0 ? advertised * (frameMs < 42 ? frameMs / 42.0 : 1.0) : frameMs;
			period /= speedMultiplier;
			if (accumulator < period) break;
			engine.step();
			accumulator -= period;
		}
		return accumulator;
	}

	private GamePacing97() {}
}
