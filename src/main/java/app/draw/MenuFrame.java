/*
 * Handles actions from menu components in an internal frame. It takes the event source, clears the
 * message of the enclosing ImageViewer, tests the source against each branch and always ends by
 * updating the viewer's view. The source must be a JComponent and the frame must sit inside an
 * ImageViewer, or the casts throw.
 */
package app.draw;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;

public final class MenuFrame extends JInternalFrame implements ActionListener {
	private JComponent source;
    private static AppConfig logger;

    static {
		logger = ImageViewer.config;
    }

    public final void actionPerformed(ActionEvent event) {
        source = (JComponent) event.getSource();
        Point point;
    	ImageViewer mainWindow = (ImageViewer) getTopLevelAncestor();
        mainWindow.clearMessage(false);;
        if (source.equals(null)) {
        }
        else if (source.equals(null)) {
        }
        else if (source.equals(null)) {		// show zoom popup menu
        	point = this.getLocation();
        	CanvasPanel canvasPanel = null;
        	JPopupMenu zoomPopupMenu = null;
        	canvasPanel.showPopup(zoomPopupMenu,point.x,point.y);
        }
        mainWindow.updateView();;
    }
    
}
