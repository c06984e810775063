package eu.obbeno.kalender;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the calendar the way FrameKl.main does, in the working folder (target/, beside the built
 * jar), and reaches it the way a user does: key events through its KeyHandler, popup commands by
 * their text, mouse events on the panel. Everything runs on the event thread.
 */
public final class CalendarRun {
  public static final File DATA = new File("data22/Kalender");
  /** The folder of the test's own picture, a plain green PNG. */
  public static final File OWN = new File("own");
  public final FrameKl frame;
  public final CalendarPanel panel;

  private CalendarRun(FrameKl frame) {
    this.frame = frame;
    this.panel = frame.panel;
  }

  /** A first start: no session file and no saved month pictures. */
  public static CalendarRun fresh() throws Exception {
    File[] files = DATA.listFiles();
    if (files != null)
      for (File file : files)
        file.delete();
    return start();
  }

  /** Starts with whatever data22/ holds, and waits for the first paint. */
  public static CalendarRun start() throws Exception {
    FrameKl.main(new String[0]);
    FrameKl found = null;
    for (Frame frame : Frame.getFrames())
      if (frame instanceof FrameKl && frame.isDisplayable())
        found = (FrameKl) frame;
    CalendarRun run = new CalendarRun(found);
    for (int i = 0; i < 200 && run.panel.displayImage == null; i++)
      Thread.sleep(25);
    run.onEdt(() -> { });
    return run;
  }

  /** Goes behind the two checks, as the program would run in 2017 and 2018 with its own jar. */
  public CalendarRun behindChecks(int year, int month) throws Exception {
    onEdt(() -> {
      panel.expired = false;
      panel.fileValid = true;
      panel.year = year;
      panel.month = month;
      panel.drawCalendar(true);
      frame.updateView();
    });
    return this;
  }

  public void command(String text) throws Exception {
    onEdt(() -> panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, text)));
  }

  /** For commands that open a modal dialog: returns at once, the dialog is answered by the test. */
  public void commandLater(String text) {
    SwingUtilities.invokeLater(() -> panel.actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, text)));
  }

  public void key(int keyCode) throws Exception {
    onEdt(keyTask(keyCode));
  }

  /** For keys that make the program ask: returns at once, the dialog is answered by the test. */
  public void keyLater(int keyCode) {
    SwingUtilities.invokeLater(keyTask(keyCode));
  }

  private Runnable keyTask(int keyCode) {
    return () -> panel.getKeyListeners()[0].keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED,
        System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
  }

  /** Waits for a showing dialog that holds a component of the type, and returns that component. */
  public static <T extends Component> T dialog(Class<T> type) throws Exception {
    for (int i = 0; i < 200; i++) {
      for (Window window : Window.getWindows())
        if (window instanceof Dialog && window.isShowing()) {
          T found = find(window, type);
          if (found != null)
            return found;
        }
      Thread.sleep(25);
    }
    throw new AssertionError("no dialog with a " + type.getSimpleName());
  }

  private static <T extends Component> T find(Component component, Class<T> type) {
    if (type.isInstance(component))
      return type.cast(component);
    if (component instanceof Container)
      for (Component child : ((Container) component).getComponents()) {
        T found = find(child, type);
        if (found != null)
          return found;
      }
    return null;
  }

  /** Waits until the condition holds. */
  public static void await(java.util.function.BooleanSupplier condition) throws Exception {
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
      Thread.sleep(25);
    if (!condition.getAsBoolean())
      throw new AssertionError("waited in vain");
  }

  /** Right-clicks and returns the texts of the popup shown, which it closes again. */
  public List<String> popupAt(int x, int y) throws Exception {
    rightClick(x, y);
    List<String> texts = new ArrayList<>();
    onEdt(() -> {
      for (Component item : panel.popupMenu.getComponents())
        if (item instanceof JMenuItem)
          texts.add(((JMenuItem) item).getText());
      panel.popupMenu.setVisible(false);
    });
    return texts;
  }

  public JFileChooser openChooser() throws Exception {
    commandLater("Eigenes Bild laden");
    return dialog(JFileChooser.class);
  }

  /** Chooses the green picture in the program's file chooser. */
  public void loadOwnPicture() throws Exception {
    loadOwnPicture(600, 400);
  }

  public void loadOwnPicture(int width, int height) throws Exception {
    OWN.mkdirs();
    File picture = new File(OWN, "gruen.png");
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.GREEN);
    g.fillRect(0, 0, width, height);
    ImageIO.write(image, "png", picture);
    JFileChooser chooser = openChooser();
    onEdt(() -> {
      chooser.setSelectedFile(picture);
      chooser.approveSelection();
    });
    settle();
  }

  /** Answers the program's question. */
  public static void answer(Object value) throws Exception {
    JOptionPane pane = dialog(JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> pane.setValue(value));
  }

  /** Fills in the program's input dialog and confirms it. */
  public static void enter(String input) throws Exception {
    JOptionPane pane = dialog(JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> {
      pane.setInputValue(input);
      pane.setValue(JOptionPane.OK_OPTION);
    });
  }

  public void rightClick(int x, int y) throws Exception {
    onEdt(() -> {
      panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_MASK));
      panel.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y, InputEvent.BUTTON3_MASK));
    });
  }

  /** Presses the left button at the first point, drags through the others, releases at the last. */
  public void drag(int... xy) throws Exception {
    onEdt(() -> {
      panel.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, xy[0], xy[1], InputEvent.BUTTON1_MASK));
      for (int i = 0; i < xy.length; i += 2)
        panel.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], InputEvent.BUTTON1_MASK));
      panel.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], InputEvent.BUTTON1_MASK));
    });
  }

  private MouseEvent mouse(int id, int x, int y, int modifiers) {
    return new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, x, y, 1, false);
  }

  /** A copy of what the panel shows now. */
  public BufferedImage shown() throws Exception {
    BufferedImage[] copy = new BufferedImage[1];
    onEdt(() -> {
      BufferedImage image = panel.displayImage;
      copy[0] = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      copy[0].getGraphics().drawImage(image, 0, 0, null);
    });
    return copy[0];
  }

  /** Counts the pixels of one colour in a part of an image. */
  public static int count(BufferedImage image, int x0, int y0, int x1, int y1, int rgb) {
    int n = 0;
    for (int x = Math.max(0, x0); x < Math.min(x1, image.getWidth()); x++)
      for (int y = Math.max(0, y0); y < Math.min(y1, image.getHeight()); y++)
        if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
          n++;
    return n;
  }

  /** The left strip of what is shown, where the bar of a fresh start lists the month. */
  public static int[] leftStrip(BufferedImage shown) {
    return shown.getRGB(0, 0, 320, shown.getHeight(), null, 0, 320);
  }

  /** Where the calendar's bar is shown: 'L'eft, 'R'ight, 'B'ottom, or '-' for the free calendar. */
  public static char bar(BufferedImage shown) {
    int w = shown.getWidth(), h = shown.getHeight(), bar = 0xD0D7F1, much = 50000;
    if (count(shown, 0, 0, w / 6, h, bar) > much)
      return 'L';
    if (count(shown, w - w / 6, 0, w, h, bar) > much)
      return 'R';
    if (count(shown, w / 6, h - h / 6, w - w / 6, h, bar) > much)
      return 'B';
    return '-';
  }

  /** Lets the event thread paint what is pending. */
  public void settle() throws Exception {
    for (int i = 0; i < 4; i++) {
      Thread.sleep(100);
      onEdt(() -> { });
    }
  }

  public void onEdt(Runnable task) throws Exception {
    SwingUtilities.invokeAndWait(task);
  }

  /** Closes the window without its close path, which would end the JVM. */
  public void dispose() throws Exception {
    onEdt(frame::dispose);
  }
}
