/*
 * Gathers the viewer's drawing helpers: colour conversion, mouse-button decoding, path and
 * extension handling, reading, writing, scaling and fitting images, text measuring, lenient number
 * parsing and a timestamp. Most helpers are static and stateless. An instance adds a few public
 * colours set by the constructor and the invalidValue sentinel that parseDouble returns on bad
 * input. Its stream fields and baseDir are shared by readJarImage and openJarEntry: the first
 * opens through the second and then closes whatever the second left open.
 */
package app.draw;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public final class GraphicsUtil {
	private char degreeSign = (char)176;
	/**
	 * Shared by all instances; the constructor copies its sentinel, and parseInt delegates to its
	 * trimmed parser.
	 */
	private static SystemUtil systemUtil = new SystemUtil();
	/**
	 * Holds -999999999 from SystemUtil; parseDouble returns it, widened to double, for unparsable
	 * text, so callers compare against it instead of catching exceptions.
	 */
	public final int invalidValue;
    public Color paleBlue;
    public Color mediumBlue;
    public Color orange;
    public Color red;
    public Color black;
    public Color white;
    
    /**
     * Streams of the latest readJarImage call, kept as fields so readJarImage can close all three
     * after openJarEntry returns.
     */
    private FileInputStream fileStream;
    private ImageInputStream imageStream;
    private JarInputStream jarStream;
    /**
     * Set to the working directory on the first jar lookup and reused afterwards; relative jar
     * names resolve against it.
     */
    private String baseDir;
    private static AppConfig logger;

    static {
		logger = ImageViewer.config;
    }

    public GraphicsUtil() {
        this.invalidValue = systemUtil.invalidIntValue;

    	Color darkYellow = hsbColor(0.108f,0.4f,1f);

        Color paleGreen = hsbColor(0.622f,0.4f,1f);
        Color darkGreen = Color.black;
        Color mediumGreen = hsbColor(0.664f,0.4f,1f);
        Color brightBlue = Color.blue;
        Color blue = new Color(0,122,255);
        Color idealBlue = hsbColor(0.572222f,1f,1f);
        
        Color lightCornflowerBlue = new Color(182,182,255);
        Color aliceBlue = new Color(224,228,255);
        Color denimBlue = new Color(65,90,175);
        Color photoshopBlue = new Color(0,155,255);
        Color mediumSkyblue = new Color(84,185,249);
        this.paleBlue = aliceBlue;
        this.mediumBlue = new Color(170,170,255);
        
        Color mediumGreen2 = hsbColor(0.578f,0.33f,1f);
        Color darkGreen2 = hsbColor(0.686f,0.33f,1f);
        Color brightGreen = hsbColor(0.664f,0.5f,1f);
        Color brightBlue2 = hsbColor(0.664f,0.7f,1f);
        
        Color lightness = new Color(120,90,0);
        
        Color harmony3 = new Color(111,112,113);
        Color harmony6 = new Color(180,150,60);
        Color harmony2 = new Color(171,68,25);
        Color harmony8 = new Color(199,137,57);
        Color harmony5 = new Color(189,146,128);
        Color harmony4 = new Color(116,89,39);
        Color harmony7 = new Color(128,108,131);
        
        Color dnd5 = new Color(120,90,0,0);
        Color lavender = Color.cyan;
        Color almostBlack = Color.yellow;
        Color yellow1 = hsbColor(0.158333f,1f,1f);
        Color lightBlue1 = new Color(255,204,51,255);
        Color galileo1 = Color.gray;
        Color galileo2 = new Color(100,100,100);
        Color galileo4 = new Color(227,222,213);
        Color grayColor = new Color(204,204,204);
        Color lightGray = Color.lightGray;
        Color lightPeriwinkle = new Color(210,210,240);
        Color darkGray = Color.darkGray;
        Color normalGray = new Color(150,150,150);
        Color mediumPeriwinkle = new Color(150,150,200);
        Color vistaBlue = new Color(150,150,225);
        Color dimGray = new Color(165,154,181);
        Color steelBlue = new Color(85,90,97);
        Color brightGreen1 = Color.green;
        Color brightGreen2 = new Color(122,204,51);
        Color vimeoGreen = hsbColor(0.322222f,1f,1f);
        Color lightGreen = new Color(135,255,135);
        Color mediumSeaGreen = new Color(92,211,43);
        Color yellowGreen = new Color(183,255,51);
        Color brightTurquoise = new Color(0,255,209);
        Color neonGreen = new Color(57,166,50);
        this.orange = new Color(255,123,0);
        Color pink = Color.pink;
        this.red = Color.red;
        Color scarletRed = hsbColor(0.004166f,1f,1f);
        Color umbra = Color.pink;
        this.black = Color.black;
        Color smoke = new Color(255,255,255,0);
        Color brightTurquoise1 = new Color(0,255,255);
        Color fuchsia = Color.magenta;
        Color fuchsia1 = Color.magenta;
        Color fuchsia2 = new Color(122,0,255);
        Color fuchsia3 = new Color(237,0,255);
        Color fuchsia4 = new Color(145,48,200);
        this.white = Color.white;
        
        Cursor keinCursor = Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(16,16,BufferedImage.TYPE_INT_ARGB),new Point(0,0),"keinCursor");
    }
  
    public static Dimension getScreenSize() {		// size of the current screen or display in pixel
        return Toolkit.getDefaultToolkit().getScreenSize();
    }     

    /**
     * Checks left, then middle, then right, so the left button wins when several masks are set:
     * left and right held together give 101. With no button mask, as in a plain move, the result
     * stays -1.
     */
    public static byte getMouseButton(final MouseEvent me) {		// look which mouse button was pressed or released
      byte button = -1;		// no button modifer is set
      if ((me.getModifiers() & InputEvent.BUTTON1_MASK) == InputEvent.BUTTON1_MASK) {
        button = 101;		// the left button is pressed or released
      }
      else if ((me.getModifiers() & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK) {
        button = 100;		// the middle button is pressed or released
      } 
      else if ((me.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
        button = 102;		// the right button is pressed or released
      }
      return button;
    }      

    /**
     * HSBtoRGB returns a packed RGB int, and the int constructor wraps it in an opaque Color with
     * alpha 255.
     */
    private static Color hsbColor(final float hueRatio,final float saturation,float brightness) {
    	float brightness1 = 1f;
        final int rgb = Color.HSBtoRGB(hueRatio,saturation,brightness1);
        Color color = new Color(rgb);
        return color;
    } 

    /**
     * The int is read as 0xRRGGBB with any alpha byte ignored. The hue is a fraction, not degrees:
     * 0xFF0000 gives 0.0 and 0x0000FF about 0.667.
     */
    public final float hueOf(final int rgb) {		// research hue of given color
        final Color color = new Color(rgb);
        final float[] hsb = toHsb(color);		// What is the Hue, Saturation and Brightness value of the given color ?
        final float hue = hsb[0];
        return hue;
      }

    public static float[] toHsb(final Color color) {		// What is the Hue, Saturation and Brightness value of the given color ?
        final int red = color.getRed();
        final int green = color.getGreen();
        final int blue = color.getBlue();
        // With a null array, RGBtoHSB allocates and returns a new array of hue, saturation and
        // brightness, each from 0 to 1. Alpha plays no part.
        final float[] hsbValues = null;
        final float[] hsb = Color.RGBtoHSB(red,green,blue,hsbValues);
        return hsb;
    } 	 

    /**
     * Returns null for a null argument and, through Path.getParent, for a path with no parent such
     * as a bare file name.
     */
    public static Path getParent(final Path path) {
    	Path parentPath = null;
    	if (path != null) {
        parentPath = path.getParent();
    	}
    	return parentPath;
    }

    /**
     * Takes the last name element, so "/pictures/cat.png" gives "cat.png". A null path gives the
     * text "null !" rather than null. The path needs at least one name element.
     */
    public static String getFileName(final Path path) {		// glue the fileName extracted from path
        	String fileName = "null !"; 
        	if (path != null) {
            fileName = path.getName(path.getNameCount() - 1).toString();
        	}
        return fileName;
    } 

    public static boolean exists(final Path path) {		// check for existence
    	final boolean exist = Files.exists(path);		// indicate if the file exists
    	return exist;
    } 

    /**
     * Uses the first writer ImageIO lists for the format name, such as "png"; a format with no
     * writer makes next() throw instead of returning false. Only an IOException during output
     * gives false, and try-with-resources closes the output stream either way.
     */
    public static boolean writeImage(final File imageFile,final BufferedImage img,final String format) {
        boolean success = true;
        ImageWriter writer;		// an object that can write an image
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format);
        writer = writers.next();
  
        try (ImageOutputStream imgOut = ImageIO.createImageOutputStream(imageFile)) {
            writer.setOutput(imgOut);
            writer.write(img);
        } 
        catch (IOException ex) {
            success = false;
        }
        return success;
    }  

    /**
     * openJarEntry leaves the stream positioned at the entry's data, and the reader then reads
     * image 0 from it. The result is null when the jar or entry is missing, the reader is null or
     * reading fails. In every case the streams left in the fields are closed before returning.
     */
    public final BufferedImage readJarImage(final String jarFile,final String imageName,final ImageReader imageReader) {		// read from JAR file
        BufferedImage image = null;
        this.imageStream = null; 
        this.jarStream = openJarEntry(jarFile, imageName);
        if (this.jarStream != null) {
            try {
                this.imageStream = ImageIO.createImageInputStream(this.jarStream);
                if (imageReader != null) {
                    // seekForwardOnly true lets the reader drop data it has passed, which fits a
                    // jar stream that can only be read once, forwards.
                    imageReader.setInput(this.imageStream,true);
                    image = imageReader.read(0);
                } 
                else {
                    image = null;
                }
            } 
            catch (IOException e) {
                image = null;
            }
        }
        try {
            if (this.imageStream != null) {
                this.imageStream.close();
            }
            if (this.jarStream != null) {
            	this.jarStream.close();
            }
            // Needed on its own because openJarEntry nulls jarStream when no entry matches, while
            // the underlying file stream is still open.
            if (this.fileStream != null) {
            	this.fileStream.close();
            }
        } 
        catch (IOException ioex) {}
        return image;
    }

    /**
     * Walks the entries in order and stops at the first whose name equals imageName exactly,
     * including any directory prefix. Returns null when the file does not exist or no entry
     * matches.
     */
    private JarInputStream openJarEntry(String jarFile, String imageName) {
        this.fileStream = null;
        this.jarStream = null;
        JarEntry jarEntry;
        File file;
        if (this.baseDir == null) {
            this.baseDir = System.getProperty("user.dir");
        }
        file = new File(baseDir, jarFile);
        if (file.exists()) {
            try {
                this.fileStream = new FileInputStream(file);
            } 
            catch (FileNotFoundException fnfex) {}
            if (fileStream != null) {
                try {
                    this.jarStream = new JarInputStream(fileStream);
                    while (true) {
                        jarEntry = jarStream.getNextJarEntry();
                        if (jarEntry == null) {
                        	// At the end of the entries the jar stream is nulled to signal "not
                        	// found"; fileStream stays open for readJarImage to close.
                        	this.jarStream = null;
                            break;
                        }
                        if (jarEntry.getName().equals(imageName)) {
                            break;
                        }
                    }
                } 
                catch (IOException ex) {}
            }
        }
        return jarStream;
    }

    /**
     * The suffix is given without a dot, such as "jpg". The first reader listed is returned; an
     * unknown suffix makes next() throw.
     */
    public static ImageReader getImageReaderBySuffix(final String imageType) {
        ImageReader imgReader;		// view an image
        Iterator<ImageReader> imgReaders = ImageIO.getImageReadersBySuffix(imageType);
        imgReader = imgReaders.next();
        return imgReader;
    }

    /**
     * Math.rint sends halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4. Values outside
     * the int range saturate in the cast.
     */
    public static int toInt(final double decimal) {
    double rounded = Math.rint(decimal);
        return (int) rounded;
      }

	/**
	 * Example: 2.71828 with three decimals becomes rint(2718.28) / 1000 = 2.718.
	 */
	public static double roundDecimals(final double value,final int decimalsCount) {		// suppress decimals beyond decimalsCount digits after decimal point
        // A negative count rounds to tens and beyond: 1234 with -1 gives rint(123.4) / 0.1 = 1230.
        // Halves go to even, so 0.125 with two decimals gives 0.12.
        final double power = Math.pow(10, decimalsCount);
        return Math.rint(value * power) / power;
    }

    /**
     * Math.round rounds halves upward, unlike toInt: 7 / 2 = 3.5 gives 4 and -7 / 2 = -3.5 gives
     * -3. A zero divisor returns 0 instead of infinity or NaN.
     */
    public static int divideRounded(final double dividend,final double divisor) {
    	int quotient = 0;
     	if (divisor != 0) {
    		quotient = (int)Math.round(dividend / divisor);
    	}
        return quotient;
      }

    /**
     * A null or unopenable file gives null. Otherwise the caller owns the stream, and closing it
     * also closes the wrapped file stream.
     */
    public static DataInputStream openDataInput(final File parameterFile) {
    	FileInputStream fileInput;
        DataInputStream input = null;
        if (parameterFile != null) {
            try {
            	fileInput = new FileInputStream(parameterFile);
                input = new DataInputStream(fileInput);
            } 
            catch (FileNotFoundException ex) {
                input = null;
            }
        }
        return input;
    }

    public static DataOutputStream openDataOutput(final File destinationFile) {
        DataOutputStream out = SystemUtil.openDataOutput(destinationFile);
        return out;
    }

    /**
     * Centres within a fixed 200-pixel span that starts at areaWidth, using the measured text
     * width. With areaWidth 50 and text 120 wide the result is 50 + 40 = 90. Integer division
     * drops half pixels, and text wider than 200 starts left of areaWidth.
     */
    public final int centerX(final int areaWidth, final int stringWidth, final Graphics2D g2, final String text, final Font font) {		// return the x leftmost position to center a horizontal text within 200 pixel
        return areaWidth + (200 - textWidth(g2, text, font)) / 2;
    }

    /**
     * Rounds the layout bounds with rint; returns 0 when nothing can be measured, that is for null
     * graphics, text or font, or empty text.
     */
    public final int textWidth(final Graphics2D g2,final String text,final Font font) {		// the width of the text in pixel
        int width = 0;
        final Rectangle2D bounds = getTextBounds(g2,text,font);
        if (bounds != null) {
            double tw = bounds.getWidth();
            width = (int) Math.rint(tw);
        }
        return width;
    }

    /**
     * Follows the same rules as textWidth. The height comes from this text's layout bounds, not
     * from the font's line metrics, so it varies with the string.
     */
    public final int textHeight(final Graphics2D g2, final String text, final Font font) {		// the height of the string in pixel
        int height = 0;
        final Rectangle2D bounds = getTextBounds(g2, text, font);
        if (bounds != null) {
            double th = bounds.getHeight();
            height = (int) Math.rint(th);
        }
        return height;
    }

    private static Rectangle2D getTextBounds(final Graphics2D g2,final String text,final Font font) {
        FontRenderContext frc;
        TextLayout layout;
        Rectangle2D bounds = null;
        // The empty-string test matters because TextLayout throws IllegalArgumentException for a
        // zero-length string.
        if (g2 != null && text != null && text.length() > 0 && font != null) {
            frc = g2.getFontRenderContext();		// the font render context of the graphics
            layout = new TextLayout(text, font, frc);
            bounds = layout.getBounds();
        }
        return bounds;
    }

    public final String getFileExtension(final Path path) {		// get extension of current image file
        String extension;
        if (path == null) {
            extension = null;
        } 
        else {
            extension = extensionOf(path.toString());
        }
        return extension;
    }

    /**
     * Keeps the dot and lower-cases the result: "Photo.JPG" gives ".jpg" and "archive.tar.gz"
     * gives ".gz". A name with no dot, only a leading dot as in ".profile", or a trailing dot as
     * in "file." gives null. fileName must not be null.
     */
    public static String extensionOf(final String fileName) {		// get any extension
        String extension = null;
        final int pos = fileName.lastIndexOf('.');
        final int length = fileName.length();
        if (pos > 0 && pos < length - 1) {
            extension = fileName.substring(pos).toLowerCase();
        }
        return extension;
    }

    public static String doubleToString(final double number) {		// map the double floating point precision number to string
        // Double.toString switches to exponent form from 10^7 upward, so 12345678.0 gives
        // "1.2345678E7" while 0.5 gives "0.5".
        String doubleNumberString = new Double(number).toString();
        return doubleNumberString;
    }

    public static String intToString(final int number) {		// map the integer number to string
        Integer integerNumber = new Integer(number);
        String integerNumberString = integerNumber.toString();
        return integerNumberString;
    }

    public static int parseInt(final String number) {		// map the string to integer number, tolerate blanks
        // Leading spaces are skipped. Null, blank or unparsable text returns -999999999 rather
        // than throwing.
        final int integerNumber = systemUtil.parseIntTrimmed(number);
        return integerNumber;
    }

    /**
     * Trims the text, then turns commas into dots so "3,5" reads as 3.5; "1,234.5" becomes
     * "1.234.5" and returns invalidValue. Empty or all-blank text returns 0. number must not be
     * null.
     */
    public final double parseDouble(final String number) {		// map the string to a double floating point precision number
        double d = 0d;
        String n = number.trim();
        final int length = n.length();
        if (length > 0) {
            n = n.replace(',','.');
        	try {
        		Double double1 = new Double(n);
        		d = double1.doubleValue();
        	}
        	catch (NumberFormatException nfe) {
        		d = invalidValue;
        	}
        }
        return d;
    }

    /**
     * The image must already know its size, because getWidth(null) returns -1 while loading and
     * the BufferedImage constructor rejects that. TYPE_4BYTE_ABGR keeps transparency.
     */
    public final BufferedImage toBufferedImage(final Image image) {		// convert the given image to a buffered image again
        final int width = image.getWidth(null);
        final int height = image.getHeight(null);
        final BufferedImage bufferedImage = new BufferedImage(width,height,BufferedImage.TYPE_4BYTE_ABGR);
        final Graphics g;
        g = bufferedImage.createGraphics();
        g.drawImage(image,0,0,null);
        g.dispose();
        return bufferedImage;
    }  	
 
    /**
     * getScaledInstance scales lazily and returns a plain Image, which toBufferedImage can turn
     * back into pixels. A negative width or height lets that side follow the aspect ratio.
     */
    public final Image scaleImage(final BufferedImage image, final Dimension theSize) {
        final int destWidth = theSize.width;
        final int destHeight = theSize.height;
        Image scaledImage = image.getScaledInstance(destWidth,destHeight,BufferedImage.SCALE_SMOOTH);
        return scaledImage;
    }
 
    public static Image scaleToSize(final BufferedImage image,final int width, final int height, final int scale) {
        Image scaledImage = image.getScaledInstance(width,height,BufferedImage.SCALE_SMOOTH);
        return scaledImage;
    }

    /**
     * Finds the largest size with the image's aspect ratio that fits the box, enlarging small
     * images as well as shrinking large ones. The height is matched first, then the width is
     * capped.
     */
    public final Dimension fitSize(final BufferedImage image,final int imageViewBoxWidth, final int imageViewBoxHeight) {
        double newWidth, factor;
        double newHeight = imageViewBoxHeight;
        final double imageWidth = image.getWidth();
        final double imageHeight = image.getHeight();

        // For a box 800x600 and an image 1600x900, factor 600/900 gives width 1066.7, which is
        // over 800. Factor 800/1066.7 = 0.75 then scales the height to 450, giving 800x450.
        if (imageHeight > imageViewBoxHeight) {
            factor = (imageViewBoxHeight / imageHeight);
            newWidth = factor * imageWidth;
            if (newWidth > imageViewBoxWidth) {
                factor = (imageViewBoxWidth / newWidth);
                newHeight *= factor;
                newWidth = imageViewBoxWidth;
            }
        }
        else {
            // At equal height the original width is kept unless it overflows, in which case both
            // sides shrink by the same factor.
            if (imageHeight == imageViewBoxHeight) {
                newWidth = imageWidth;
                if (imageWidth > imageViewBoxWidth) {		// picture is larger than view
                    factor = (imageViewBoxWidth / newWidth);
                    newHeight *= factor;
                    newWidth = imageViewBoxWidth;
                }
            }
            else {		// (imageHeight < imageViewBoxHeight)
                // For an image 400x300 in an 800x600 box, factor 2 gives width 800, which fits, so
                // the result is 800x600.
                factor = imageViewBoxHeight / imageHeight;
                newWidth = factor * imageWidth;
                if (newWidth > imageViewBoxWidth) {
                    factor = imageViewBoxWidth / newWidth;
                    newHeight *= factor;
                    newWidth = imageViewBoxWidth;
                }
            }
        }
        final int width = (int) Math.rint(newWidth);		// image size which fits the current image view
        final int height = (int) Math.rint(newHeight);		// image size which fits the current image view
        final Dimension finalSize = new Dimension(width, height);		// image size which fits the current image view
        return finalSize;
    }

    public final static long currentTimeMillis() {		// milliseconds since January 1, 1970, 00:00:00.000 GMT
        final long time = System.currentTimeMillis();
        return time;
    }

    /**
     * Turns an English three-letter month abbreviation into two digits: "Sep" is index 8, becomes
     * "9" and is padded to "09". An unknown or differently cased name gives an empty string.
     */
    private static String monthToNumber(final String month) {
        String monthName = "";
        final String months[] = new String[12];
        months[0] = "Jan";
        months[1] = "Feb";
        months[2] = "Mar";
        months[3] = "Apr";
        months[4] = "May";
        months[5] = "Jun";
        months[6] = "Jul";
        months[7] = "Aug";
        months[8] = "Sep";
        months[9] = "Oct";
        months[10] = "Nov";
        months[11] = "Dec";
    	int i;
        for (i = 0; i < 12; i++) {
            if (month.equals(months[i])) {
            	int j = i + 1;
            	Integer i1 = new Integer(j);
                monthName = i1.toString();
                final int l = monthName.length();
                if (l == 1) {
                    monthName = "0" + monthName;
                }
                break;
            }
        }
        return monthName;
    }

    /**
     * Slices Date.toString, whose form is "EEE MMM dd HH:mm:ss zzz yyyy": month at 4-7, day at
     * 8-10, time fields within 11-19. The year is read from the end because the zone name varies
     * in length, and only its last two digits are kept. The result reads yy-MM-dd HH-mm-ss.
     */
    public final String formatDate() {		// format the current date and time
        final Date now = new Date(GraphicsUtil.currentTimeMillis());
        String date = now.toString();
        String nowDate = null;
        int l = date.length();
        final String year = date.substring(l - 2, l);
        final String month = monthToNumber(date.substring(4, 7));
        final String day = date.substring(8, 10);
        final String hour = date.substring(11, 13);
        final String minute = date.substring(14, 16);
        final String second = date.substring(17, 19);
        nowDate = year + "-" + month + "-" + day + " " + hour + "-" + minute + "-" + second;
        return nowDate;
    }
    
}
