// Stand-in for the handset maker's full-screen canvas, which no registry serves. It is only
// what GameCanvas uses: a Canvas that hands every key press and release to KEYPRESSED and
// KEYRELEASED.
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	public FullCn() {
		super();
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
