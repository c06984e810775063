/*
 * Waits for the drawing panel's threads when the window is closing, then lets the viewer save and
 * exit; minimising and restoring the window do nothing.
 */
package app.draw;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class CloseHandler extends WindowAdapter
{
	private ImageViewer imageViewer;

	CloseHandler (ImageViewer viewer)
	{
		imageViewer = viewer;
	}

	@Override
	public final void windowClosing (WindowEvent event)
	{
		imageViewer.imagePanel.waitForThreads ();
		imageViewer.shutdown ();
	}

	@Override
	public final void windowIconified (WindowEvent event)
	{
	}

	@Override
	public final void windowDeiconified (WindowEvent event)
	{
	}
}
