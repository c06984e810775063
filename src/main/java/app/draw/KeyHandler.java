/*
 * Turns keyboard events on a CanvasPanel into static CanvasPanel actions, owner methods and window
 * updates. A press stamps the owner's start time and does prep work for Control or for other keys.
 * A release first offers the key to CanvasPanel.handleKey, and only if that declines does it run
 * the key chain. The chain ends by clearing the window message for letter and function keys,
 * repainting unless a branch says not to, and clearing redrawRequested.
 */
package app.draw;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyHandler extends KeyAdapter {
    private CanvasPanel owner;

    KeyHandler(CanvasPanel owner) {
        super();
        this.owner = owner;
    }

    public final void keyPressed(KeyEvent e) {
        final int keyCode = e.getKeyCode();
        owner.startTime = GraphicsUtil.currentTimeMillis();		// set the start time in milliseconds since January 1, 1970, 00:00:00.000 GMT
        // Control asks for a redraw, Alt does nothing on press, and any other key resets the draw
        // state before its release is handled.
        if (keyCode == KeyEvent.VK_CONTROL) {
        	CanvasPanel.requestRedraw();
        }
        else if (keyCode == KeyEvent.VK_ALT) {
        }
        else {
        	CanvasPanel.resetDrawState();;
        }
    }


    public final void keyReleased(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        boolean repaintWanted = true;
        // active and ready are set before handleKey runs, so the panel's handler sees this
        // release's Alt state. If handleKey consumes the key, nothing below runs: no repaint, no
        // message clearing, and redrawRequested keeps its value.
        owner.active = false;
        CanvasPanel.ready = event.isAltDown();
        boolean keyDone = CanvasPanel.handleKey(event);
        if (!keyDone) {
            // Space hides the cursor without a repaint. Control falls through doing nothing but
            // still repaints.
            if (event.getKeyCode() == KeyEvent.VK_SPACE) {
            	CanvasPanel.hideCursor();
                repaintWanted = false;
            }
            else if (keyCode == KeyEvent.VK_CONTROL) {
            }
            else {
            	CanvasPanel.prepareKeyAction();		// runs before every further key action
            	// While the owner has running threads, every key from here on is ignored and
            	// nothing is repainted.
            	if (owner.hasRunningThreads()) {
            		repaintWanted = false;
            	}
            	else if (keyCode == KeyEvent.VK_ESCAPE) {
            		// Escape only switches back to the window, never into full screen.
            		if (!owner.mainWindow.windowed) {
            			owner.mainWindow.setWindowed(true);		// back to the window
            		}
            		repaintWanted = false;
            	}
            	else if (keyCode == KeyEvent.VK_DELETE) {
            		CanvasPanel.clearSelectionState();
            	}
            	else if (keyCode == KeyEvent.VK_ENTER) {
            		CanvasPanel.onRefresh();
            	}
            	else if (keyCode == KeyEvent.VK_UP) {
            		CanvasPanel.panView();
            	}
            	else if (keyCode == KeyEvent.VK_DOWN) {
            		CanvasPanel.selectAll();;
            	}
            	else if (keyCode == KeyEvent.VK_LEFT) {
            		owner.onArrowLeft();
            	}
            	else if (keyCode == KeyEvent.VK_RIGHT) {
            		owner.onArrowRight();
            	}
            	else {
            		// active is set only in this branch, so letters and function keys clear the
            		// window message afterwards while navigation keys do not. Keys with no branch
            		// below still count as active and repaint.
            		owner.active = true;
            		if (keyCode == KeyEvent.VK_A) {
            			CanvasPanel.showCursor();;
            		}
            		else if (keyCode == KeyEvent.VK_B) {
            			CanvasPanel.lockInput();
            		}
            		else if (keyCode == KeyEvent.VK_C) {
            			CanvasPanel.unlockInput();
            		}
            		else if (keyCode == KeyEvent.VK_E) {
            			CanvasPanel.pauseAnimation();
            		}
            		else if (keyCode == KeyEvent.VK_F) {
            			CanvasPanel.resumeAnimation();
            		}
            		else if (keyCode == KeyEvent.VK_G) {
            			CanvasPanel.startTimer();
            		}
            		else if (keyCode == KeyEvent.VK_I) {
            			CanvasPanel.stopTimer();
            		}
            		else if (keyCode == KeyEvent.VK_K) {
            			CanvasPanel.saveState();
            		}
            		else if (keyCode == KeyEvent.VK_M) {
            			CanvasPanel.restoreState();
            		}
            		else if (keyCode == KeyEvent.VK_N) {
            			// N is ignored while a redraw is pending; the flag is cleared only at the
            			// end of this method.
            			if (!CanvasPanel.redrawRequested) {
            				owner.newDocument();		// start with a new clean document
            			}
            		}
            		else if (keyCode == KeyEvent.VK_O) {
            			CanvasPanel.beginTransaction();
            		}
            		else if (keyCode == KeyEvent.VK_P) {
            			CanvasPanel.commitTransaction();
            		}
            		else if (keyCode == KeyEvent.VK_Q) {
            			CanvasPanel.rollbackTransaction();;
            		}
            		else if (keyCode == KeyEvent.VK_R) {
            			CanvasPanel.clearCanvas();
            		}
            		else if (keyCode == KeyEvent.VK_S) {
            			CanvasPanel.resetZoom();
            		}
            		else if (keyCode == KeyEvent.VK_T) {
            			CanvasPanel.fitToWindow();
            		}
            		else if (keyCode == KeyEvent.VK_U) {
            			CanvasPanel.centerView();
            		}
            		else if (keyCode == KeyEvent.VK_V) {
            			CanvasPanel.rotateView();
            		}
            		else if (keyCode == KeyEvent.VK_X) {
            			CanvasPanel.tiltView();
            		}
            		else if (keyCode == KeyEvent.VK_Y) {
            			CanvasPanel.zoomIn();
            		}
            		else if (keyCode == KeyEvent.VK_Z) {
            			CanvasPanel.zoomOut();
            		}
            		else if (keyCode == KeyEvent.VK_F1) {
            			CanvasPanel.drawGrid();
            		}
            		else if (keyCode == KeyEvent.VK_F2) {
            			CanvasPanel.drawAxes();
            		}
            		else if (keyCode == KeyEvent.VK_F3) {
            			CanvasPanel.drawBounds();
            		}
            		else if (keyCode == KeyEvent.VK_F5) {
            			CanvasPanel.drawLabels();
            		}
            	}
            }
            if (owner.active) {
                owner.mainWindow.clearMessage(true);
            }
            if (repaintWanted) {
            	owner.mainWindow.updateView();
            }
            // Cleared after every release that handleKey did not consume, including Space and
            // Control, so a redraw request lasts only until the next such release.
            CanvasPanel.redrawRequested = false;
        }
    }

}
