/*
 * Shows a carousel of link menus built from a delimited property and opens the chosen link. init
 * parses the links and builds one menu per non-null link, plus a fallback menu and a no-link
 * notice. The caller then calls update each frame to activate whichever menu index names and to
 * react to its result. onKey moves index between menus, and paint draws the active menu with
 * animated side arrows. update returns 1 after a link opens, 2 to leave and 0 otherwise, and on a
 * nonzero result it drops the menus and images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LinkMenu implements Runnable {

	private static MenuWidget current;
	private static MenuWidget[] items;
	private static String url;

	/**
	 * selected is the index of the active menu and index the requested one; both use -1 for the
	 * fallback menu and -2 for the no-link notice.
	 */
	private static int selected;
	private static int index;

	private static int lastIndex;

	private static boolean loading;
	public static int frame;

	private static String[] links;

	private static MenuWidget fallbackMenu;
	private static MenuWidget noLinkMenu;

	private static Image leftArrow;
	private static Image rightArrow;

	private static int selectKey;
	private static int linkCount;

	public static int update(int ms) {

		BaseCanvas.beginUpdate();

		int ret = 0;

		frame += ms;

		// An empty link list, as from an empty property string, leaves nothing to show, so the
		// caller is told to exit at once.
		if (links.length == 0) {
			return 2;
		}

		if (items == null) {
		}

		MenuWidget active = null;

		if (index >= 0) {
			active = items[index];
		} else if (index == -1) {
			active = fallbackMenu;
		} else if (index == -2) {
			active = noLinkMenu;
		}

		// Menus switch only here, so key presses that change index take effect on the next frame;
		// a newly activated menu is not updated until then.
		if (current == null || current != active) {

			selected = index;
			current = active;
			current.activate();

		} else {

			int[] b = current.update(ms);

			// A non-null result means the menu reported a key, with the key code at position 1.
			if (b != null) {

				// Dismissing the no-link notice returns to the link that led to it; dismissing the
				// fallback menu leaves.
				if (selected < 0) {

					if (selected == -2) {
						index = lastIndex;
					} else {
						ret = 2;
					}

				} else {

					if (b[1] == selectKey) {

						// selected indexes the compacted links array built by buildMenus, so it
						// lines up with items.
						url = links[selected];

						if (url.equals("nolink")) {
							lastIndex = selected;
							index = -2;
						} else if (BaseCanvas.openUrl(url)) {
							ret = 1;
						} else {
							index = -1;
						}

					} else {

						ret = 2;
					}
				}

			}
		}

		// Leaving resets to the first link and releases the menus and arrows, so init must run
		// again before the next use.
		if (ret != 0) {

			selected = 0;
			index = 0;

			Platform.clearSoftKeys();

			current = null;
			items = null;

			fallbackMenu = null;
			noLinkMenu = null;

			leftArrow = null;
			rightArrow = null;

		}

		return ret;
	}

	public static void paint(Graphics g) {

		if (selected < 0) {
			if (selected == -1) {
				fallbackMenu.paint(g, 0, 0);
			} else if (selected == -2) {
				noLinkMenu.paint(g, 0, 0);
			}

		} else {

			if (current != null) {

				int o = 0;

				if (linkCount > 1) {
					o = rightArrow.getWidth() + 5;
				}

				current.paint(g, o, 0);

				if (selected > -1) {

					if (linkCount > 1) {

						// The arrows bob outward 0 to 4 pixels, one step per 120 ms: at frame 360,
						// s is 3, so the left arrow sits at x 2.
						int s = (frame / 120) % 5;

						g.drawImage(leftArrow, 5 - s, Platform.getHeight() / 2,
								Graphics.LEFT | Graphics.VCENTER);

						g.drawImage(rightArrow,
								Platform.getWidth() - 5 + s,
								Platform.getHeight() / 2,
								Graphics.RIGHT | Graphics.VCENTER);
					}

				}

			}

		}

	}

	public static void onKey(int key, int type) {

		if (current != null) {

			if (items != null) {

				int k = 0;

				if (type == 0) {
					k = Platform.keyToAction(key);
				}

				if (selected >= 0) {

					// Action 54 steps to the next link and 52 to the previous, wrapping at both
					// ends; only type 0 events are mapped.
					if (k == 54) {

						index++;

						if (index > items.length - 1) {
							index = 0;
						}

					} else if (k == 52) {

						index--;

						if (index < 0) {
							index = items.length - 1;
						}

					}

				}
			}

			current.onKey(key, type);
		}
	}

	/**
	 * Opens url; a failed open switches to the fallback menu, and loading becomes true once the
	 * attempt ends.
	 */
	public void run() {

		loading = false;

		if (!BaseCanvas.openUrl(url)) {
			index = -1;
		}

		loading = true;
	}

	public static String[] parseLinks() {

		// Without property 5, a single null entry is returned; buildMenus drops it, leaving no
		// links.
		String linkList = Platform.getProperty(5);

		if (linkList == null) {
			return new String[] { null };
		}

		String delimiter = "!.!";

		int count = 0;

		// Counts segments by jumping between delimiters: "a!.!b" gives 2, while a trailing
		// delimiter adds none, so "a!.!" gives 1.
		for (int pos = 0; pos < linkList.length(); pos += delimiter.length()) {
			count++;
			pos = linkList.indexOf(delimiter, pos);
			if (pos == -1) {
				break;
			}
		}

		String[] links = new String[count];

		int pos = 0;
		int oldPos = 0;

		String language = Platform.getText(151);

		for (int i = 0; i < links.length; i++) {

			pos = linkList.indexOf(delimiter, oldPos);

			if (pos == -1) {
				pos = linkList.length();
			}

			// An empty segment, as between adjacent delimiters, becomes the no-link marker.
			if (oldPos < pos) {

				String link = linkList.substring(oldPos, pos);

				if ("none".equals(link)) {
					links[i] = null;
				} else if ("nolink".equals(link)) {
					links[i] = "nolink";
				} else {

					// Each missing query parameter is appended, using carrier property 2 and
					// language text 151.
					if (link.indexOf("aid=") == -1) {
						link += "&aid=APP_ID";
					}

					if (link.indexOf("clk=") == -1) {
						link += "&clk=0";
					}

					if (link.indexOf("car=") == -1) {
						link += "&car=" + Platform.getProperty(2);
					}

					if (link.indexOf("lng") == -1) {
						link += "&lng=" + language;
					}

					links[i] = link;
				}

			} else {
				links[i] = "nolink";
			}

			oldPos = pos + delimiter.length();
		}

		return links;

	}

	public static void init(String[] pictureLabels, Image[] pictureImages,
			String[] labels, Image[] images) {

		Platform.bindKey(34, 150, null, 0);

		String[] links = parseLinks();

		buildMenus(pictureLabels, pictureImages, labels, images, links,
				34, 5);

	}

	public static void buildMenus(String[] pictureLabels, Image[] pictureImages,
			String[] labels, Image[] images, String[] lnks, int selectKey,
			int backKey) {

		// Non-null picture, label and image arrays are read at the same positions as lnks, so they
		// need at least its length.
		links = lnks;

		linkCount = 0;

		for (int i = 0; i < lnks.length; i++) {
			if (lnks[i] != null) {
				linkCount++;
			}
		}

		LinkMenu.selectKey = selectKey;

		int arrowWidth = 0;

		if (linkCount > 1) {

			leftArrow = Platform.loadImage(65543);
			rightArrow = Platform.loadImage(65544);

			arrowWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}

		// links keeps only the non-null entries, in order, so it shares positions with items: for
		// {a, null, b}, b is at position 1.
		links = new String[linkCount];
		items = new MenuWidget[linkCount];

		int k = 0;

		String label;

		Image pic;
		Image image;

		for (int i = 0; i < lnks.length; i++) {

			if (lnks[i] != null) {

				links[k] = lnks[i];

				int chunkType = 0;

				pic = null;

				if (pictureImages != null && pictureImages[i] != null) {
					pic = pictureImages[i];
				}

				label = null;

				if (pictureLabels != null && pictureLabels[i] != null) {
					label = pictureLabels[i];
				}

				image = null;

				if (images != null && images[i] != null) {
					image = images[i];
					chunkType = 1;
				}

				String simpleLabel = null;

				if (labels != null && labels[i] != null) {
					simpleLabel = labels[i] + Platform.getSuffix(2);
				}

				MenuWidget m = BaseCanvas.getInstance().createMenu();

				m.setLayout( 1, 2,
						chunkType);

				m.setTitle(label, pic, 1);

				if (image != null) {
					m.addImageItem( 0, 1, null, new Image[] { image }, 0);
					m.addImageItem( 1, 1, simpleLabel, null, 0);
				} else {
					m.addImageItem( 0, 1, simpleLabel, null, 0);
				}

				m.setSoftKey( selectKey, 0);
				m.setSoftKey( backKey, 1);
				m.setSize(Platform.getWidth() - arrowWidth,
						Platform.getHeight());

				items[k] = m;
				k++;
			}

		}

		// Both notice menus share title text 33 and one soft key; the no-link notice shows text
		// 38, the fallback text 152.
		String title = Platform.getText(33);

		// - create no-link menu

		MenuWidget m = BaseCanvas.getInstance().createMenu();

		m.setLayout( 1, 1, 0);
		m.setTitle(title, null, 1);
		m.addImageItem( 0, 1, Platform.getText(38), null, 0);
		m.setSoftKey( 1, 0);
		m.setSize(Platform.getWidth(), Platform
				.getHeight());

		noLinkMenu = m;

		// - create fallback menu

		m = BaseCanvas.getInstance().createMenu();

		m.setLayout( 1, 1, 0);
		m.setTitle(title, null, 1);
		m.addImageItem( 0, 1, Platform.getText(152),
				null, 0);
		m.setSoftKey( 1, 0);
		m.setSize(Platform.getWidth(), Platform
				.getHeight());

		fallbackMenu = m;

	}
}
