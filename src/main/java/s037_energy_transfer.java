/*
 * Processing sketch in which coloured boids chase the nearest other boid of the same colour and
 * leave additive line trails. setup loads the palettes from XML once, then reset picks a palette,
 * scatters 100 boids and clears the canvas. Each frame, draw moves every boid with update and then
 * strokes its segment with Boid.draw. Keys and mouse clicks can reset the scene, or run a batch of
 * frames in one go and then pause so the result stays still.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;
import processing.data.XML;

public class s037_energy_transfer extends PApplet {

	String paletteFileName = "selected";
	ArrayList<Boid> boids = new ArrayList<Boid>();
	boolean pause;
	float hueOffset;
	ArrayList<Palette> palettes;
	Palette currentPalette;

	/**
	 * Stroke width grows with distance to the target: 0..200 px maps to 3..6, so 100 px gives 4.5.
	 */
	float strokeWidthFromDist = 0;
	float strokeWidthToDist = 200;
	float strokeWidthFrom = 3;
	float strokeWidthTo = 6;
	
	/**
	 * Alpha fraction uses the same distance range and is scaled by 255 in Boid.draw, so 50 px
	 * gives 0.25, about 64.
	 */
	float strokeAlphaFromDist = strokeWidthFromDist;
	float strokeAlphaToDist = strokeWidthToDist;
	float strokeAlphaFrom = 0;
	float strokeAlphaTo = 1;
	
	/**
	 * At or below this distance a boid takes a new colour and speed and forgets its target. With
	 * deathSpeed at 0, death never grows, so boids never stop.
	 */
	float targetRandomAssignThreshold = 15;
	float deathThreshold = 100;
	float deathSpeed = 0;

	int steps = 200;

	float maxSpeedMin = 5;
	/**
	 * Set from maxSpeedMin when the field is initialised, giving 10.
	 */
	float maxSpeedMax = maxSpeedMin * 2;
	
	float maxForce = .2f;
	
	/**
	 * A decay of 1 leaves maxSpeedMultiplier at 1, so new speeds are not scaled.
	 */
	float maxSpeedDecay = 1;

	@Override
	public void setup() {
		blendMode(ADD);
		// The null check keeps the palettes from being loaded again if setup runs a second time.
		if (palettes == null) {
			palettes = new ArrayList<>();
			loadPalettes();
		}

		reset(false);
	}

	@Override
	public void keyPressed() {
		// 'a' keeps the current palette and 's' picks a new one. reset clears pause, so the draw
		// calls below actually run.
		if (key == 'a' || key == 's') {
			reset(key == 'a');
			for (int i = 0; i < steps; i++) {
				draw();
			}
			pause = true;
		}

		if (key == ' ') {
			System.out.println(currentPalette.name);
		}
	}

	@Override
	public void mouseClicked() {
		if (mouseButton == LEFT) {
			reset(false);
		} else if (mouseButton == CENTER) {
			// Unpause first, because draw returns at once while paused.
			pause = false;
			for (int i = 0; i < steps; i++) {
				draw();
			}
			pause = true;
		} else if (mouseButton == RIGHT) {
			pause = !pause;
		}
	}

	public void reset(boolean keepPalette) {
		if (!keepPalette) {
			// random(n) returns a float in [0, n), so the cast gives a valid index.
			int paletteIndex = (int) random(palettes.size());
			currentPalette = palettes.get(paletteIndex);
		}

		boids.clear();
		for (int i = 0; i < 100; i++) {
			boids.add(new Boid(new PVector(random(0, width), random(0, height))));
		}

		// The canvas is only cleared here, so trails build up across frames.
		background(0);
		stroke(255, 5);

		pause = false;
	}

	@Override
	public void draw() {
		if (pause) return;

		strokeWeight(2);
		for (Boid boid : boids) {
			boid.update();
			boid.draw();
		}
	}

	class Boid {
		PVector velocity;
		PVector position;
		PVector previousPosition;
		float index;

		int colorIndex;
		int c;

		Boid targetBoid;

		ArrayList<Boid> closest = new ArrayList<Boid>();

		float death = 0;
		float maxSpeed;
		float maxSpeedMultiplier = 1;

		Boid(PVector position) {
			this.position = position;
			velocity = new PVector();

			assignRandomColorIndex();
			
			PVector delta = new PVector(width/2-position.x, height/2-position.y);
			delta.normalize();
			
			if (delta.x == 0 && delta.y == 0) {
				delta.x = 1;
			}
			
			previousPosition = new PVector(position.x, position.y);
			
			index = random(0,1000000);
		}

		/**
		 * The colour is chosen uniformly, not by palette width. Clearing targetBoid makes the next
		 * update search again for a target of the new colour.
		 */
		public void assignRandomColorIndex() {
			colorIndex = (int) random(0, currentPalette.colors.size());
			c = currentPalette.colors.get(colorIndex);
			targetBoid = null;
			
			maxSpeed = random(maxSpeedMin, maxSpeedMax);
			maxSpeed *= maxSpeedMultiplier;
		}

		public boolean update() {
			if (death >= 1) return false;
			maxSpeedMultiplier *= maxSpeedDecay;
			
			// pick the nearest other boid of the same color as the target
			if (targetBoid == null) {
				// The first candidate is always accepted because targetBoid is still null, so the
				// starting 0 is never compared.
				float closestDist = 0;
				
				for (Boid boid : boids) {
					if (boid == this) continue;
					
					if (boid.colorIndex != colorIndex) continue;
					
					float dist = PVector.dist(boid.position, position);
					
					if (targetBoid == null || dist < closestDist) {
						targetBoid = boid;
						closestDist = dist;
					}
				}
			}
			

			// With no other boid of this colour, the boid stays where it is, and draw skips it.
			if (targetBoid == null) return true;

			PVector delta = PVector.sub(targetBoid.position, position);
			float distance = delta.mag();
			if (distance <= targetRandomAssignThreshold) {
				assignRandomColorIndex();
				return true;
			}

			if (distance <= deathThreshold) {
				death += deathSpeed;
			}

			// The pull is 10% of the distance: 80 px adds 8 to velocity before it is limited to
			// maxSpeed. Velocity carries over between frames, so boids can overshoot and swing
			// around the target.
			delta.normalize();
			delta.mult(distance*.1f);
			
			velocity.add(delta);
			velocity.limit(maxSpeed);
			
			position.add(velocity);
			
			return true;
		}
	
		public void draw() {
			if (death >= 1) return;
			if (targetBoid == null) return;

			// Distance is measured again because update has already moved the boid.
			float distance = PVector.sub(targetBoid.position, position).mag();

			float alpha = 255*mapClamp(distance, strokeAlphaFromDist, strokeAlphaToDist, strokeAlphaFrom, strokeAlphaTo);
			float weight = mapClamp(distance, strokeWidthFromDist, strokeWidthToDist, strokeWidthFrom, strokeWidthTo);
			strokeWeight(weight);
			stroke(c, alpha);
			line(previousPosition.x, previousPosition.y, position.x, position.y);

			// Move the segment start here so the next line continues from this point.
			previousPosition.x = position.x;
			previousPosition.y = position.y;
		}

		/**
		 * Moves h1 toward h2 along the shorter arc of a 360° circle. For h1=350, h2=10: dh21=20
		 * beats dh12=340, so amt 1 gives 370, which wraps to 10.
		 */
		public float lerpHue(float h1, float h2, float amt) {
			float z = 360;
			float dh12 = h1 >= h2 ? h1-h2 : z-h2+h1;
			float dh21 = h2 >= h1 ? h2-h1 : z-h1+h2;
			float h = dh21 < dh12 ? h1+dh21*amt : h1-dh12*amt;
			if (h < 0) h += z;
			else if (h > z) h -= z;
			return h;
		}

		/**
		 * Averages the directions pointing away from each boid in closest, subtracts the current
		 * velocity and caps the result at maxForce.
		 */
		public PVector separate() {
			PVector sum = new PVector();
			int count = 0;

			for (Boid boid : closest) {
				if (boid == this) continue;
				PVector delta = PVector.sub(position, boid.position);
				delta.normalize();
				delta.div(delta.mag());
				sum.add(delta);
				count++;
			}

			if (count == 0) return new PVector();
			sum.div(count);
			PVector steer = PVector.sub(sum, velocity);
			steer.limit(maxForce);
			return steer;
		}

		/**
		 * Steers toward the neighbours' summed velocity, scaled to maxSpeed, with the same cap.
		 */
		public PVector align() {
			PVector sum = new PVector();
			int count = 0;
			for (Boid boid : closest) {
				if (boid == this) continue;
				sum.add(boid.velocity);
				count++;
			}

			if (count == 0) return new PVector();

			sum.setMag(maxSpeed);
			PVector steer = PVector.sub(sum, velocity);
			steer.limit(maxForce);
			return steer;
		}

		/**
		 * Steers toward the neighbours' average position, minus the current velocity, with the
		 * same cap.
		 */
		public PVector cohesion() {
			PVector sum = new PVector();
			int count = 0;

			for (Boid boid : closest) {
				if (boid == this) continue;
				sum.add(boid.position);
				count++;
			}

			if (count == 0) return new PVector();

			sum.div(count);
			PVector dir = PVector.sub(sum, position);
			PVector steer = PVector.sub(dir, velocity);

			steer.limit(maxForce);



			return steer;
		}
	}

	public void loadPalettes() {
		XML xml = loadXML(paletteFileName+".xml");
		XML[] children = xml.getChildren("palette");

		for (XML child : children) {
			Palette palette = new Palette();

			// Each palette needs colors/hex entries, a comma list in colorWidths with at least as
			// many values, and a title. Prefixing FF makes each colour opaque.
			XML[] xcolors = child.getChild("colors").getChildren("hex");
			String[] widths = child.getChild("colorWidths").getContent().split(",");
			String title = child.getChild("title").getContent();
			palette.name = title;

			int widthIndex = 0;
			for (XML xcolor : xcolors) {
				int c = unhex("FF" + xcolor.getContent());
				float w = Float.parseFloat(widths[widthIndex++]);

				palette.addColor(c, w);
			}
			
			palettes.add(palette);
		}
	}

	class Palette {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		ArrayList<Float> widths = new ArrayList<Float>();
		float totalWidth = 0;
		String name;


		public void addColor(int c, float w) {
			colors.add(c);
			widths.add(w);
			totalWidth += w;
		}
		
		public int randomColor() {
			if (colors.size() == 0) {
				return color(0,0,0,0);
			}
			
			// Picks a colour weighted by width. For widths 1 and 3, value 2.5 is reduced to 1.5
			// and the loop stops at index 1. The last colour takes any remainder.
			float value = random(totalWidth);
			
			int index = 0;
			while(index+1 < colors.size()) {
				float currentWidth = widths.get(index).floatValue();
				if (value < currentWidth) {
					break;
				}
				value -= widths.get(index).floatValue();
				index++;
			}
			
			return colors.get(index);
		}
	}

	public float mapClamp(float value, float start1, float stop1, float start2, float stop2) {
		// Clamping first keeps the result inside start2..stop2, so 300 px over 0..200 acts as 200.
		value = max(start1, min(value, stop1));
		return map(value, start1, stop1, start2, stop2);
	}
	
	public void settings() {
		size(768, 768, P2D);
	}
	
	


	static public void main(String[] passedArgs) {
		// Puts the sketch class name ahead of any user arguments for PApplet.main.
		String[] appletArgs = new String[] { "s037_energy_transfer" };
		if (passedArgs != null) {
			PApplet.main(PApplet.concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
