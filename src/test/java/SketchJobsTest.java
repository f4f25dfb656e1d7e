/*
 * Starts the real sketch once and checks its palettes, boid count, motion, and mouse and key
 * controls from the test thread. Most reads and writes of sketch state go through onSketch, which
 * queues the work for Hook to run during a frame on the sketch's thread and blocks until the
 * result is ready. Events travel through the same queue. Because only one task runs per frame,
 * each later task sees the earlier event already handled. All tests share the one running sketch.
 * The start test is ordered first, and the others set pause themselves before relying on it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/** Runs the real sketch once in its P2D window and drives it with the window's own events. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SketchJobsTest {

	static s037_energy_transfer sketch = new s037_energy_transfer();
	/**
	 * Test threads fill this queue and the sketch thread drains it, which is why it must be
	 * concurrent.
	 */
	static ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	/**
	 * Registered as the sketch's "draw" method: runs one queued task a frame on the sketch's
	 * thread, after that frame's events, so a task queued after another sees the events it posted.
	 */
	public static class Hook {
		public void draw() {
			Runnable task = tasks.poll();
			if (task != null) task.run();
		}
	}

	@BeforeAll
	static void start() {
		// Registered before the sketch starts, so the hook takes part in every frame.
		sketch.registerMethod("draw", new Hook());
		PApplet.runSketch(new String[] { "s037_energy_transfer" }, sketch);
	}

	static <T> T onSketch(Supplier<T> work) {
		try {
			// tasks::add acts as the executor, so the supplier runs only when Hook polls it in a
			// frame. The timeout turns a stalled sketch into a failure instead of a hang.
			return CompletableFuture.supplyAsync(work, tasks::add).get(60, TimeUnit.SECONDS);
		} catch (Exception e) {
			// Timeouts, interrupts and anything thrown by the work all surface as test failures.
			throw new AssertionError(e);
		}
	}

	/** Posts the event from the sketch's thread; it is handled in the next frame, before any later onSketch work. */
	static void send(Event event) {
		onSketch(() -> { sketch.postEvent(event); return null; });
	}

	static void click(int button) {
		// Position and click count stay fixed, and only the button varies between tests.
		send(new MouseEvent(null, 0, MouseEvent.CLICK, 0, 10, 10, button, 1));
	}

	static void press(char key) {
		send(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
	}

	static List<PVector> positions() {
		return onSketch(() -> sketch.boids.stream().map(boid -> boid.position.copy()).toList());
	}

	static void waitFrames(int frames) {
		// Each onSketch call itself uses one frame, so the loop spins until frameCount has
		// advanced by at least frames.
		int end = onSketch(() -> sketch.frameCount) + frames;
		while (onSketch(() -> sketch.frameCount) < end);
	}

	@Test
	@Order(1)
	void startLoadsPalettesAndDrawsTrails() {
		List<String> titles = onSketch(() -> sketch.palettes.stream().map(p -> p.name).toList());
		assertEquals(List.of("ember", "tide", "meadow"), titles);
		assertEquals(0xFFFF4E00, onSketch(() -> sketch.palettes.get(0).colors.get(0)));
		// Shifting right by 24 leaves only the alpha byte, so every palette color must be fully
		// opaque.
		sketch.palettes.forEach(p -> p.colors.forEach(c -> assertEquals(0xFF, c >>> 24)));
		assertEquals(768, sketch.width);
		assertEquals(768, sketch.height);
		assertEquals(100, onSketch(() -> sketch.boids.size()));

		List<PVector> before = positions();
		waitFrames(10);
		// Ten frames of running must move at least one boid.
		assertNotEquals(before, positions());
		assertTrue(onSketch(() -> {
			sketch.loadPixels();
			// Masking off alpha means only a non-black RGB value counts as drawn.
			for (int pixel : sketch.pixels) if ((pixel & 0xFFFFFF) != 0) return true;
			return false;
		}), "the canvas is still all black");
	}

	@Test
	void leftClickResetsWithNewBoidsAndRuns() {
		// Pausing first lets the next assertions show that the click unpauses.
		onSketch(() -> sketch.pause = true);
		List<s037_energy_transfer.Boid> before = onSketch(() -> new ArrayList<>(sketch.boids));
		click(PApplet.LEFT);
		assertFalse(onSketch(() -> sketch.pause));
		assertTrue(onSketch(() -> sketch.palettes.contains(sketch.currentPalette)));
		assertEquals(100, onSketch(() -> sketch.boids.size()));
		// Every boid after the reset is a new object.
		assertTrue(onSketch(() -> sketch.boids.stream().noneMatch(before::contains)));
	}

	@Test
	void middleClickRunsStepsAndPauses() {
		onSketch(() -> sketch.pause = true);
		List<PVector> before = positions();
		// PApplet.CENTER stands for the middle mouse button.
		click(PApplet.CENTER);
		assertTrue(onSketch(() -> sketch.pause));
		assertNotEquals(before, positions());
	}

	@Test
	void rightClickTogglesPause() {
		onSketch(() -> sketch.pause = false);
		click(PApplet.RIGHT);
		assertTrue(onSketch(() -> sketch.pause));
		List<PVector> paused = positions();
		waitFrames(5);
		// Five paused frames must leave every position unchanged.
		assertEquals(paused, positions());
		click(PApplet.RIGHT);
		assertFalse(onSketch(() -> sketch.pause));
		waitFrames(5);
		assertNotEquals(paused, positions());
	}

	@Test
	void aKeepsPaletteRunsStepsAndPauses() {
		s037_energy_transfer.Palette palette = onSketch(() -> sketch.currentPalette);
		s037_energy_transfer.Boid first = onSketch(() -> sketch.boids.get(0));
		press('a');
		assertSame(palette, onSketch(() -> sketch.currentPalette));
		assertNotSame(first, onSketch(() -> sketch.boids.get(0)));
		assertTrue(onSketch(() -> sketch.pause));
	}

	@Test
	void sDrawsAPaletteRunsStepsAndPauses() {
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < 10; i++) {
			s037_energy_transfer.Boid first = onSketch(() -> sketch.boids.get(0));
			press('s');
			// A new first boid shows the sketch reset on each press.
			assertNotSame(first, onSketch(() -> sketch.boids.get(0)));
			assertTrue(onSketch(() -> sketch.pause));
			seen.add(onSketch(() -> sketch.currentPalette.name));
		}
		// The palette must change at least once in ten presses.
		assertTrue(seen.stream().distinct().count() > 1, "always the same palette: " + seen);
	}

	@Test
	void spacePrintsTitleAndOtherKeysDoNothing() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			press(' ');
			// An empty task takes one more frame, so the key event's output is printed before
			// stdout is restored.
			onSketch(() -> null);
		} finally {
			System.setOut(out);
		}
		assertEquals(onSketch(() -> sketch.currentPalette.name), printed.toString().trim());

		onSketch(() -> sketch.pause = true);
		s037_energy_transfer.Palette palette = onSketch(() -> sketch.currentPalette);
		List<PVector> before = positions();
		// Any key without a binding must leave pause, palette and positions as they were.
		press('x');
		assertTrue(onSketch(() -> sketch.pause));
		assertSame(palette, onSketch(() -> sketch.currentPalette));
		assertEquals(before, positions());
	}
}
