/*
 * Checks the boid steering rules and the mapClamp helper on a sketch object that is never started,
 * so no window exists. The constructor gives the sketch a two-color palette. The boid helper
 * places each boid on the x axis with a chosen color index and adds it to the sketch's boid list,
 * where update searches for a target.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import processing.core.PVector;

/** The rules the jobs rest on, on a sketch object with no window. */
class BoidRulesTest {

	s037_energy_transfer sketch = new s037_energy_transfer();

	BoidRulesTest() {
		sketch.currentPalette = sketch.new Palette();
		sketch.currentPalette.addColor(0xFFFF0000, 1);
		sketch.currentPalette.addColor(0xFF0000FF, 1);
	}

	s037_energy_transfer.Boid boid(float x, int colorIndex) {
		s037_energy_transfer.Boid boid = sketch.new Boid(new PVector(x, 0));
		boid.colorIndex = colorIndex;
		sketch.boids.add(boid);
		return boid;
	}

	@Test
	void targetIsTheNearestOtherBoidOfTheSameColorAndSpeedIsLimited() {
		s037_energy_transfer.Boid chaser = boid(0, 0);
		// The boid at 30 has the other color, so it is passed over, and the one at 500 wins over
		// the one at 700.
		boid(30, 1);
		s037_energy_transfer.Boid nearest = boid(500, 0);
		boid(700, 0);
		assertTrue(chaser.update());
		assertSame(nearest, chaser.targetBoid);
		assertEquals(chaser.maxSpeed, chaser.velocity.mag(), 1e-4f);
		// Starting at x = 0 and heading along +x, one step at full speed leaves x equal to
		// maxSpeed.
		assertEquals(chaser.maxSpeed, chaser.position.x, 1e-4f);
	}

	@Test
	void arrivingRerollsTheColorAndClearsTheTarget() {
		s037_energy_transfer.Boid chaser = boid(0, 0);
		chaser.targetBoid = boid(sketch.targetRandomAssignThreshold, 1);
		// Zeroing c lets the last assertion show that update wrote a palette color back.
		chaser.c = 0;
		chaser.update();
		assertNull(chaser.targetBoid);
		assertEquals(new PVector(0, 0), chaser.position);
		assertEquals((int) sketch.currentPalette.colors.get(chaser.colorIndex), chaser.c);
	}

	@Test
	void aBoidAloneInItsColorStaysStillAndIsNotDrawn() {
		s037_energy_transfer.Boid alone = boid(0, 0);
		boid(100, 1);
		assertTrue(alone.update());
		assertNull(alone.targetBoid);
		assertEquals(new PVector(0, 0), alone.position);
		// With no window any stroke or line would fail, so this passes only when draw skips.
		assertDoesNotThrow(alone::draw);
	}

	@Test
	void mapClampClampsOutOfRangeDistances() {
		// Halfway through 0..200 maps to 3 + 0.5 * 3 = 4.5, while 300 and -50 fall outside the
		// range and clamp to 6 and 3.
		assertEquals(4.5f, sketch.mapClamp(100, 0, 200, 3, 6));
		assertEquals(127.5f, 255 * sketch.mapClamp(100, 0, 200, 0, 1));
		assertEquals(6f, sketch.mapClamp(300, 0, 200, 3, 6));
		assertEquals(255f, 255 * sketch.mapClamp(300, 0, 200, 0, 1));
		assertEquals(3f, sketch.mapClamp(-50, 0, 200, 3, 6));
	}
}
