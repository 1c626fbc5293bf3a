/*
 * Shows a modal dialog over the host canvas in one of several modes: a details view with a size
 * line (modes 1, 5, 6), a download choice view with open, download, cloud and cancel buttons plus
 * a wrapped tip text (modes 2, 3, 4), or a grid of accent colours (mode 7). The constructor picks
 * the title, button count and dialog height for the mode, then layoutItems fixes every row and
 * button rectangle in unscrolled coordinates. paint draws them shifted by scrollOffset rows, and
 * handleEvent turns keys and touches into selectedIndex, which performAction maps to a name
 * editor, directory browser, local download, file save or cloud request. The save directory is the
 * static basePath shared by all instances and carried between dialogs through lastPath or
 * sharedPath. Any alert raised by name or space checks is kept in alert, and handleEvent swallows
 * every event while it is set.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * 下载确认界面
 */
public final class DownloadScreen extends Widget implements CommandListener, FileTarget {
	// 网页保存路径
	public static String sharedPath = "";
	// 上次保存路径
	private static String lastPath = "";

	// 按钮数
	private int buttonCount = 6;

	/**
	 * Focus index: 0 is the name field, 1 the directory row and browse button, 2 open/install, 3
	 * the primary button, 4 the secondary button (or cancel when cloudAllowed is false), 5 cancel;
	 * in mode 7 it indexes colors instead.
	 */
	private int selectedIndex = 0;
	/**
	 * Index hit by a touch press, acted on at release unless a drag happened in between; -1 when
	 * the press hit nothing.
	 */
	private int savedIndex;
	private String title = "";
	public byte mode = 1;
	private String fileName;
	/**
	 * Set when the file extension maps to type 17; it switches the open button caption and makes
	 * index 2 the default focus instead of 3.
	 */
	private boolean installable = false;
	/**
	 * False for URLs whose host ends with ".ftn.example"; that drops the secondary button, so
	 * buttonCount becomes 5 and cancel moves to index 4.
	 */
	private boolean cloudAllowed = true;
	private String sourceUrl;
	/**
	 * Set by the caller; shown in the size row and passed as the download total, cut to an int.
	 */
	public long fileSize;
	/**
	 * Cleared by dismiss and after a successful mode 4 save; only setFinished can set it true.
	 */
	private boolean finished = false;

	// 基本路径
	private static String basePath;

	/**
	 * Shared by every instance's text box; commandAction tells them apart by comparing against
	 * these objects.
	 */
	private static Command cancelCommand = new Command(Menu.getCaption(1),
			Command.BACK, 2);
	private static Command okCommand = new Command(Menu.getCaption(0),
			Command.SCREEN, 1);
	private static Command clearCommand = new Command(Menu.getCaption(10),
			Command.SCREEN, 3);

	// 文件名输入框
	private Rect nameRow = new Rect();

	// 保存路径输入框
	private Rect dirRow = new Rect();

	// 浏览按钮
	private Rect browseRow = new Rect();

	// 打开按钮
	private Rect openRow = new Rect();

	// 默认按钮
	private Rect primaryButton = new Rect();

	// 次按钮
	private Rect secondaryButton = new Rect();
	// 取消按钮
	private Rect cancelButton = new Rect();

	// 对话框区域
	private Rect area;

	/**
	 * While non-null, handleEvent consumes all input and paint draws it over the dialog with its
	 * own soft key labels.
	 */
	public Alert2 alert;
	private boolean dragging = false;
	private int dragStartY;

	/**
	 * Label positions in unscrolled coordinates; paint removes the scroll offset through a
	 * translate.
	 */
	private int nameY = 0;
	private int sizeY = 0;
	private int dirY = 0;
	private int textY = 0;
	/**
	 * visibleRows, totalRows and scrollOffset all count rows of font height plus 3 pixels, the
	 * same step layoutItems uses between rows.
	 */
	private int visibleRows;
	private int totalRows;
	private int scrollOffset;

	/**
	 * Lines of char[] produced by wrapText; only built for modes 2, 3 and 4, which are the only
	 * modes that draw them.
	 */
	private Vector textLines;
	private BrowserController controller;

	/**
	 * data is what mode 6 saves, headers supplies the Referer for downloads and cloud requests,
	 * and dataId picks the tab that mode 4 serializes.
	 */
	public byte[] data = null;
	public Hashtable headers;
	public int dataId = -1;

	// mode 7: 颜色选择网格
	private int[] colors;
	/**
	 * Filled in by paint, so mode 7 touch hit tests use the cell positions of the last paint.
	 */
	private Rect[] cellRects;
	private int columns;
	private int rows;


	public DownloadScreen(byte mode, ListScreen canvas, String fileName,
			String url, BrowserController manager) {
		// Modes 2 and 3 count a visit as soon as the dialog is built.
		if (mode == 2 || mode == 3) {
			manager.incrementVisit("stdownload");
		}

		this.mode = mode;
		this.controller = manager;
		this.sourceUrl = url;

		if (mode != 7) {
			// basePath is loaded only once per run: first from the stored chars under record key
			// 524316, which onFileSelected writes, then from the media storage directory, then
			// empty.
			if (basePath == null) {
				char[] path = null;

				if ((path = RecordStoreDb.getDb3Store().getChars(524316)) != null
						&& path.length > 0) {
					try {
						basePath = new String(path);
					} catch (Exception e) {
					}
				}

				if (basePath == null) {
					basePath = MediaUtil.getStorageDir();
				}

				if (basePath == null) {
					basePath = "";
				}
			}
			// After the first load, mode 4 prefers sharedPath and the other modes prefer lastPath
			// whenever these are non-empty.
			if (mode == 4 && !sharedPath.equals(""))
				basePath = sharedPath;
			else if ((lastPath != null) && (!lastPath.equals(""))) {
				basePath = lastPath;
			}

			if (url != null && Dispatcher.getHost(url).endsWith(".ftn.example"))
				cloudAllowed = false;
			// The name taken from the URL is the fallback file name, and in mode 4 it is appended
			// to the given name, so "page" with a URL name of "a.htm" becomes "page_a.htm".
			String cookieName = MediaUtil
					.extractFileName(Dispatcher.normalizeUrl(url, "http://"));

			if (this.mode == 4) {
				// compose name
				if ((cookieName != null) && (cookieName.length() > 0))
					this.fileName = fileName + "_" + cookieName;
				else
					this.fileName = fileName;
			} else {
				if ((fileName != null) && (fileName.length() > 0)) {
					this.fileName = fileName;
				} else {
					this.fileName = cookieName;
				}

				// 17: 可安装的文件类型
				if ((MediaUtil.getFileTypeByExtension(this.fileName) == 17)) {
					this.installable = true;
				} else {
					this.installable = false;
				}
			}
		}

		// Modes 1, 5 and 6 only have the name and directory rows to focus, so selection cycles
		// between indices 0 and 1.
		if ((mode == 1) || (mode == 5) || (6 == mode)) {
			title = Menu.getCaption(211);
			buttonCount = 2;
		} else {
			if (mode == 7) {
				title = Menu.getCaption(436);

				// Eighteen colours laid out as 6 columns by 3 rows; buttonCount equals the cell
				// count so LEFT and RIGHT cycle through every cell.
				colors = new int[] { 16777215, 16579752, 16509879, 16638639,
						15977622, 16496779, 16174003, 16761024, 16296375, 15120335,
						13359086, 12575476, 10741742, 10935281, 11521733, 11655601,
						11785091, 12963722 };

				columns = 6;
				rows = 3;
				cellRects = new Rect[colors.length];
				buttonCount = colors.length;
			} else {
				title = Menu.getCaption(218);
				if (mode == 2)
					title += "文件";
				else if (mode == 3)
					title += "原图";
				else if (mode == 4) {
					title = Menu.getCaption(315);
				}
				// Six targets with the cloud button, five without it.
				if (cloudAllowed)
					buttonCount = 6;
				else {
					buttonCount = 5;

				}
			}

		}

		// The screen bounds Widget(GameCanvas) sets, which ListScreen.paintFocused tests against its clip.
		bounds = new Rect(super.host.getScreenBounds());
		// The dialog starts as the full screen, then gets a mode-specific height and is anchored
		// to the bottom edge below.
		area = new Rect(super.host.getScreenBounds());

		if ((mode == 1) || (mode == 5) || (6 == mode) || (mode == 7)) {
			int labelHeight = Config2.getFont(Config2.fontId)
					.getHeight();

			// Five text lines plus 15 pixels of padding, between the banner and the soft key bar.
			int detailHeight = (labelHeight) * 5 + 15;
			// For mode 7, with a screen height H, the area height is TOP_BAR + barHeight + (H -
			// 2*TOP_BAR - barHeight) / 2, about half of the space left by the bars.
			if (mode == 7)
				area.height = Draw.TOP_BAR + Draw.barHeight
						+ (area.height - Draw.TOP_BAR * 2 - Draw.barHeight) / 2;
			else {
				area.height = detailHeight + Draw.barHeight + Draw.TOP_BAR;

			}

			visibleRows = 5;

			// Preselects the cell matching the current accent colour, or the first cell when none
			// matches.
			if (mode == 7) {
				int k;
				for (k = 0; k < colors.length; k++) {
					if (colors[k] == Config2.accentColor)
							break;
				}
				if (k >= colors.length)
					selectedIndex = 0;
				else
					selectedIndex = k;
			} else {
				selectedIndex = 0;
			}
		} else {
			int height = ((Displayable) super.host).getHeight();
			area.height = height;

			// Example: height 320, both bars 30 pixels and a 16-pixel font give (320 - 60) / 19 =
			// 13 visible rows.
			visibleRows = (area.height - Draw.barHeight - Draw.TOP_BAR)
					/ (Config2.getFont(Config2.fontId).getHeight() + 3);

			// Default focus is the download button, or the open button when the file can be
			// installed.
			if (installable)
				selectedIndex = 2;
			else
				selectedIndex = 3;
		}

		area.x = 0;
		// Bottom-anchors the dialog so its soft key bar sits at the screen's lower edge.
		area.y = ((Displayable) super.host).getHeight()
				- area.height;

		// Mode 7 has no rows to lay out; its grid cells are placed during paint.
		if (mode != 7)
			layoutItems();
	}

	/**
	 * 计算各组件坐标
	 */
	private void layoutItems() {
		Font f = Fonts.defaultFont();

		// Positions start just below the banner and each row advances by font height plus 3, the
		// same unit used for scrolling.
		int y = area.y + 2 + Draw.TOP_BAR; // co-ordinates;

		// filename;
		this.nameY = y;
		y += f.getHeight() + 3;
		this.nameRow.x = 3;
		this.nameRow.width = (area.width - 9);
		this.nameRow.y = y;
		this.nameRow.height = (f.getHeight() + 3);
		y += f.getHeight() + 3;

		// dir;
		this.dirY = y;
		// The browse button is as wide as its caption plus 6 pixels, and the directory field
		// shrinks by that amount to leave it room.
		int buttonWidth = f.stringWidth(Menu.getCaption(217)) + 6;

		y += f.getHeight() + 3;
		this.dirRow.x = 3;
		this.dirRow.width = (area.width - 12 - buttonWidth + 3);
		this.dirRow.y = y;
		this.dirRow.height = (f.getHeight() + 3);

		this.browseRow.x = (this.dirRow.x + this.dirRow.width);
		this.browseRow.y = y;
		this.browseRow.width = buttonWidth;
		this.browseRow.height = (f.getHeight() + 3);

		y += 3;

		String action;
		// Modes 1, 5 and 6 add a single size row and use a fixed total of 5 rows.
		if ((mode == 1) || (mode == 5) || (6 == mode)) {
			y += f.getHeight() + 3;
			this.sizeY = y;
			this.totalRows = 5;
		} else if ((mode == 2) || (mode == 3) || (mode == 4)) {
			y += f.getHeight() + 3;
			// Counts the lines the buttons take up, starting with one and adding one per wrap.
			int numButtons = 1;

			this.openRow.x = 3;
			this.openRow.y = y;
			// Mode 4 has no open button, so openRow keeps a zero width and placeButton starts the
			// primary button at x = 3 on the same line.
			if (mode == 4)
				action = Menu.getCaption(417);
			else {
				action = Menu.getCaption(218);

				this.openRow.width = (f.stringWidth(Menu.getCaption(8)) + 6);
				this.openRow.height = (f.getHeight() + 3);
			}
			this.primaryButton.width = (f.stringWidth(action) + 6);
			this.primaryButton.height = (f.getHeight() + 3);
			boolean newlineAdded = placeButton(this.openRow, this.primaryButton);

			if (cloudAllowed) {
				String save = Menu.getCaption(316);
				if (mode == 2)
					save = Menu.getCaption(248);
				this.secondaryButton.width = (f.stringWidth(save) + 6);
				this.secondaryButton.height = (f.getHeight() + 3);

				// A wrap moves the secondary button to the next line, so y and the line count grow
				// with it.
				newlineAdded = placeButton(this.primaryButton,
						this.secondaryButton);

				if (newlineAdded) {
					y += this.secondaryButton.height + 3;
					numButtons++;
				}

			}

			this.cancelButton.width = (f.stringWidth(Menu.getCaption(2)) + 6);
			this.cancelButton.height = (f.getHeight() + 3);
			// Cancel follows the secondary button, or the primary one when there is no cloud
			// button.
			newlineAdded = placeButton(cloudAllowed ? this.secondaryButton
					: this.primaryButton, this.cancelButton);

			if (newlineAdded) {
				y += this.cancelButton.height + 3;
				numButtons++;
			}
			y += f.getHeight() + 3;

			this.textY = y;
			StringBuffer buffer = new StringBuffer();

			String openAction;
			// The tip text is numbered on the fly: mode 4 has one leading item so numbering
			// continues at 2, the others have two and continue at 3; mode 2 with the cloud button
			// ends at item 5, mode 4 without it at item 3.
			if (installable)
				openAction = "安装";
			else {
				openAction = "打开";
			}
			buffer.append("温馨提示:").append('\n');
			int numItem = 3;
			if (mode == 4){
				buffer.append("1.\"").append("存至本地").append("\":")
				.append("无需消耗流量，将网页存至手机").append('\n');
				--numItem;
			}
			else
				buffer
						.append("1.\"")
						.append(openAction)
						.append("\":")
						.append("用手机自带的浏览器下载并")
						.append(openAction)
						.append('\n')
						.append("2.\"下载\":用QQ浏览器下载并保存\n");

			if (cloudAllowed) {
				if (mode == 2) {
					buffer.append(numItem)
							.append(".\"离线下载\":无需消耗用户任何流量完成文件下载到云U盘\n");

				} else {
					buffer.append(numItem)
							.append(".\"存至云U盘\":无需消耗用户任何流量完成文件下载到云U盘；")
							.append("但因网络环境差异，远程保存的文件可能和当前显示有所出入\n");
				}
				++numItem;
			}

			buffer
					.append(numItem)
					.append(".部分手机限制:文件名不能带有特殊符号、文件名不能过长、文件名不能为中文\n");
			
			++numItem;
			buffer.append(numItem).append(".请确认保存路径非根目录\n");

			// Wraps to the dialog width minus a 3-pixel margin on each side.
			this.textLines = MediaUtil.wrapText(buffer.toString(), f, area.width - 3
					* 2, -1);

			// Example: one button line and 8 wrapped lines give 1 + 4 + 8 = 13 rows, the scroll
			// range handleEvent uses.
			this.totalRows = (numButtons + 4 + textLines.size());
		}
	}

	/**
	 * Places buttonB 15 pixels to the right of buttonA, or at x = 3 on the next line when it would
	 * pass the right margin; example with width 240: A at 3 with width 60 puts B at 78, and an
	 * 80-wide B ends at 158, within 237, so no wrap. Returns true only on a wrap.
	 */
	private boolean placeButton(Rect buttonA, Rect buttonB) {
		int x;
		boolean newline = false;

		if (buttonA.width != 0)
			x = buttonA.x + buttonA.width + 15;
		else {
			x = 3;
		}

		if (x + buttonB.width > area.width - 3) {
			newline = true;

			buttonB.x = 3;
			buttonB.y = (buttonA.y + buttonA.height + 3);
		} else {
			buttonB.y = buttonA.y;
			buttonB.x = x;
		}
		return newline;
	}

	protected final void paint(Graphics g) {
		g.setColor(Fonts.colors[0]);
		g.fillRect(area.x, area.y, area.width, area.height);

		Font textFont = Fonts.defaultFont();

		g.setFont(Fonts.defaultFont());
		Draw.drawBanner(title, area.x, area.y, area.width, Draw.TOP_BAR, g);
		String leftLabel = "";
		String rightLabel = "";

		if (mode != 7) {

			int rowHeight = Config2.getFont(Config2.fontId)
					.getHeight();
			// Scrolling works in whole rows: scrollOffset rows times font height plus 3 gives the
			// pixel shift.
			int pixelsToSkip = scrollOffset * (rowHeight + 3);

			Rect clip = MediaUtil.getClipRect(g);
			// Content is clipped to the space between the banner and the soft key bar so scrolled
			// rows cannot draw over either.
			g.clipRect(area.x, area.y + Draw.TOP_BAR, area.width, area.height
					- Draw.TOP_BAR - Draw.barHeight);

			// After this translate, every row can be drawn at its unscrolled y from layoutItems.
			g.translate(0, -pixelsToSkip);

			// The visible window in unscrolled coordinates; each row below is drawn only if it
			// overlaps this window.
			int clipTop = pixelsToSkip + area.y;
			int clipBottom = pixelsToSkip + area.y + area.height
					- Draw.barHeight;

			if (this.nameY + rowHeight > clipTop && this.nameY < clipBottom) {
				String nameLabel = Menu.getCaption(213);
				g.setColor(Fonts.colors[1]);
				g.drawString(nameLabel, 3, nameY, Graphics.TOP
						| Graphics.LEFT);
			}

			if ((this.nameRow.y + this.nameRow.height > clipTop)
					&& (this.nameRow.y < clipBottom)) {
				Draw.drawField(this.fileName, null, textFont, 3, this.nameRow.y,
						this.nameRow.width, this.nameRow.height, 0, false,
						true, true, false, g);

				if (this.selectedIndex == 0) {
					Draw.drawFocusRect(3, this.nameRow.y, this.nameRow.width,
							this.nameRow.height, g);
				}
			}

			if (this.dirY + rowHeight > clipTop && this.dirY < clipBottom) {
				String dirLabel = Menu.getCaption(216);
				g.setColor(Fonts.colors[1]);
				g.drawString(dirLabel, 3, dirY, Graphics.TOP
						| Graphics.LEFT);
			}

			if ((this.dirRow.y + this.dirRow.height > clipTop)
					&& (this.dirRow.y < clipBottom)) {
				Draw.drawField(basePath, null, textFont, 3, this.dirRow.y,
						this.dirRow.width, this.dirRow.height, 0, false, true,
						true, false, g);

				if (this.selectedIndex == 1) {
					Draw.drawFocusRect(3, this.dirRow.y, this.dirRow.width,
							this.nameRow.height, g);
				}
			}

			if ((this.browseRow.y + this.browseRow.height > clipTop)
					&& (this.browseRow.y < clipBottom)) {
				Draw.drawButton(this.selectedIndex == 1, this.browseRow.x,
						this.browseRow.y, this.browseRow.width,
						this.browseRow.height, Menu.getCaption(217), g);
			}

			if ((mode == 1) || (mode == 5) || (6 == mode)) {
				if ((this.sizeY + rowHeight > clipTop)
						&& (this.sizeY < clipBottom)) {
					g.setColor(Fonts.colors[1]);

					String sizeString;
					// Sizes above 1024 bytes show whole kilobytes, so 5000 shows "4K"; 1 to 1024
					// show bytes; zero or less shows a caption instead of a number.
					if (this.fileSize > 1024)
						sizeString = this.fileSize / 1024 + "K";
					else if (this.fileSize > 0) {
						sizeString = this.fileSize + " B";
					} else {
						sizeString = Menu.getCaption(212);
					}

					g.drawString(Menu.getCaption(215) + ": " + sizeString, 3,
							this.sizeY, Graphics.TOP | Graphics.LEFT);
				}

				leftLabel = Menu.getCaption(0);
				rightLabel = Menu.getCaption(2);

			} else if ((mode == 2) || (mode == 3) || (mode == 4)) {
				String secondButtonText;
				String action;
				String cancel;
				// Only openRow's position is tested, and all buttons are drawn together when it is
				// in view.
				if ((this.openRow.y + this.openRow.height > clipTop)
						&& (this.openRow.y < clipBottom)) {
					if (mode != 4) {
						String openAction;
						if (installable)
							openAction = Menu.getCaption(236);
						else {
							openAction = Menu.getCaption(8);
						}

						Draw.drawButton(this.selectedIndex == 2, this.openRow.x,
								this.openRow.y, this.openRow.width,
								this.openRow.height, openAction, g);

						action = Menu.getCaption(218);

					} else {
						action = Menu.getCaption(417);
					}

					Draw.drawButton(this.selectedIndex == 3, this.primaryButton.x,
							this.primaryButton.y, this.primaryButton.width,
							this.primaryButton.height, action, g);

					if (cloudAllowed) {
						secondButtonText = Menu.getCaption(316);
						if (mode == 2)
							secondButtonText = Menu.getCaption(248);
						Draw.drawButton(this.selectedIndex == 4,
								this.secondaryButton.x, this.secondaryButton.y,
								this.secondaryButton.width,
								this.secondaryButton.height, secondButtonText, g);

						cancel = Menu.getCaption(2);
						Draw.drawButton(this.selectedIndex == 5, this.cancelButton.x,
								this.cancelButton.y, this.cancelButton.width,
								this.cancelButton.height, cancel, g);
					} else {
						Draw.drawButton(this.selectedIndex == 4, this.cancelButton.x,
								this.cancelButton.y, this.cancelButton.width,
								this.cancelButton.height, Menu.getCaption(2), g);

					}

				}

				// The tip lines are drawn in red, one per row step below textY.
				g.setColor(0xF11616);

				for (int k = 0; k < this.textLines.size(); k++) {
					char[] text = (char[]) this.textLines.elementAt(k);

					int baseY = this.textY + k * (rowHeight + 3);
					if ((baseY + rowHeight > clipTop) && (baseY < clipBottom)) {
						g.drawChars(text, 0, text.length, 3, baseY,
								Graphics.TOP | Graphics.LEFT);
					}

				}

				rightLabel = Menu.getCaption(1);
			}

			// The translate and clip are undone before the scrollbar, which spans the whole
			// content height of totalRows rows.
			g.translate(0, pixelsToSkip);
			MediaUtil.applyClip(clip, g);
			Draw.drawScrollbar(pixelsToSkip, this.totalRows * (rowHeight + 3),
					area.width, area.y + Draw.TOP_BAR, area.height
							- Draw.TOP_BAR - Draw.barHeight, g);

			// An active alert is painted last, on top, and replaces the soft key labels; the right
			// label is shown only for the duplicate URL alert.
			if (this.alert != null) {
				this.alert.update(false);
				this.alert.paint(super.host.getScreenBounds().height
						- Draw.barHeight, g);

				leftLabel = Menu.getCaption(0);
			
				if (this.alert.getId() == BrowserController.duplicateUrlId)
					rightLabel = Menu.getCaption(2);
				else
					rightLabel ="";
			}
		} else {
			int w = super.host.getScreenBounds().width;

			int h = area.height - Draw.barHeight - Draw.TOP_BAR;

			int x = 6;

			// Example: a 240-pixel screen with a 6-pixel margin and 1-pixel gaps gives (240 - 12 -
			// 5) / 6 = 37.17, rounded to 37 pixels per cell.
			int cellWidth = roundToInt((double) (w - x * 2 - (columns - 1)) / columns);
			int cellHeight = roundToInt((double) (h - 20 - (rows - 1)) / rows);

			int y = area.y + Draw.TOP_BAR + 10;

			g.setColor(MediaUtil.scaleColor(0xA3A3A3, Config2.shadeLevel));
			g.fillRect(area.x, area.y + Draw.TOP_BAR, area.width, h);

			int curX = 0;
			int curY = 0;

			// Cells run left to right, and every sixth cell starts a new row one pixel below the
			// last.
			for (int r = 0; r < colors.length; r++) {
				if (r != 0 && r % columns == 0) {
					x = 6;
					y += cellHeight + 1;
				}

				g.setColor(MediaUtil.scaleColor(colors[r], Config2.shadeLevel));

				cellRects[r] = new Rect(x, y, cellWidth, cellHeight);

				g.fillRect(x, y, cellWidth, cellHeight);

				if (selectedIndex == r) {
					curX = x;
					curY = y;
				}

				x += cellWidth + 1;
			}

			// The selection frame is drawn after the grid: an orange border 4 pixels out, then the
			// selected colour 2 pixels out, covering the edges of neighbouring cells.
			g.setColor(MediaUtil.scaleColor(0xFF4200, Config2.shadeLevel));
			g.fillRect(curX - 4, curY - 4, cellWidth + 7, cellHeight + 7);

			g.setColor(MediaUtil.scaleColor(colors[selectedIndex], Config2.shadeLevel));
			g.fillRect(curX - 2, curY - 2, cellWidth + 3, cellHeight + 3);

			leftLabel = Menu.getCaption(86);
			rightLabel = Menu.getCaption(15);
		}
		Draw.drawSoftKeyBar(area, leftLabel, rightLabel, g, false);
	}

	private static int roundToInt(double value) {
		// Rounds half up for non-negative values: 37.5 gives 38 and 37.4 gives 37.
		if (value - (int) value >= 0.5) {
			return (int) value + 1;
		}
		return (int) value;
	}

	public final boolean handleEvent(InputEvent e) {
		if (this.alert != null) {

			// While an alert is shown every event is consumed and the dialog itself does not
			// react.
			return true;
		}

		switch (e.getEventType()) {
		// 按键
		case 257: {
			int key = e.wParam;
			int action = super.host.getGameAction(key);
			// The fire key calls dismiss and then still goes through the FIRE action below.
			if (super.host.isFireKey(key))
				dismiss();
			if (super.host.isMenuKey(key)) {
				super.host.popScreenIfNeeded();
				break;
			}
			if (action == Canvas.FIRE) {
				// In mode 7, FIRE always runs action 7, whatever cell is selected.
				if (this.mode == 7)
					performAction(7);
				else
					performAction(this.selectedIndex);
			} else if ((action == Canvas.UP)
					|| (action == Canvas.LEFT)) {
				// Mode 7 UP moves one row up and wraps from the top row to the bottom one: cell 2
				// goes to 14, cell 8 to 2. LEFT in mode 7 takes the branch below and steps back
				// through the cells.
				if (mode == 7 && action == Canvas.UP) {

					if (selectedIndex > (columns - 1))
						selectedIndex -= columns;
					else
						selectedIndex += columns * (rows - 1);
				} else {
					// Otherwise UP first scrolls back to the top, and only then moves focus
					// backwards in a cycle, so from 0 with 6 buttons it goes to 5.
					if (scrollOffset > 0) {
						scrollOffset--;
					} else {
						selectedIndex = ((selectedIndex + buttonCount - 1) % buttonCount);

						// Mode 4 has no open button, so stepping back onto index 2 goes on to 1.
						if ((selectedIndex == 2) && (this.mode == 4))
							this.selectedIndex -= 1;
					}
				}
				// Mode 7 applies the colour at once as a preview and refreshes the current tab's
				// content.
				if (this.mode == 7) {
					int idx = controller.tabManager.selectedIndex;
					Config2.accentColor = colors[selectedIndex];
					controller.tabManager.itemAt(idx).contentList.refresh();
					super.host.repaint();
				} else {
					super.host.repaint(area.x, area.y, area.width, area.height);
				}
			} else if ((action == Canvas.DOWN)
					|| (action == Canvas.RIGHT)) {

				if (mode == 7 && action == Canvas.DOWN) {
					// Mode 7 DOWN moves one row down, wrapping from the bottom row to the top one:
					// cell 14 goes to 2.
					if (selectedIndex >= columns * (rows - 1))
						selectedIndex -= columns * (rows - 1);
					else
						selectedIndex += columns;
				} else {
					// At the last button, DOWN first scrolls until the last row is in view, then
					// wraps focus to 0 and resets the scroll; mode 7 has totalRows 0, so it always
					// wraps there.
					if (selectedIndex == buttonCount - 1) {
						if (scrollOffset < totalRows - visibleRows) {
							scrollOffset++;
						} else {
							selectedIndex = 0;
							scrollOffset = 0;
						}
					} else {
						// Mode 4 skips the missing open button, so from 1 focus goes to 3.
						if ((selectedIndex == 1) && (this.mode == 4))
							this.selectedIndex += 1;
						selectedIndex += 1;
					}

				}

				if (mode == 7) {
					int idx = controller.tabManager.selectedIndex;
					Config2.accentColor = colors[selectedIndex];
					controller.tabManager.itemAt(idx).contentList.refresh();

				}

				super.host.repaint();
			}
		}
			break;

		// 触屏按下
		case 260:
		// 触屏拖动
		case 261:
		// 触屏抬起
		case 262:
			if (e.getEventType() == 260) {
				int x = e.wParam;
				// Touch y is moved into unscrolled coordinates by adding the scroll pixels, so it
				// can be tested against the layout rectangles.
				int y = e.lParam + scrollOffset * (Config2.getFont(Config2.fontId).getHeight() + 3);

				savedIndex = selectedIndex;
				if (this.nameRow.contains(x, y)) {
					selectedIndex = 0;
				} else if (this.dirRow.contains(x, y)) {
					selectedIndex = 1;
				} else if (this.browseRow.contains(x, y)) {
					selectedIndex = 1;
				} else if (this.openRow.contains(x, y)) {
					selectedIndex = 2;
				} else if (this.primaryButton.contains(x, y)) {
					selectedIndex = 3;
				} else if (this.secondaryButton.contains(x, y)) {
					selectedIndex = 4;
				} else if (this.cancelButton.contains(x, y)) {
					selectedIndex = 5;
				} else {
					// A press that hits nothing leaves the focus unchanged and marks nothing to
					// act on at release.
					savedIndex = -1;
				}

				if (savedIndex != -1)
					savedIndex = selectedIndex;

				// Mode 7 tests the cells from the last paint; a miss keeps the current cell but
				// still applies its colour.
				if (mode == 7) {
					int i;
					for (i = 0; i < cellRects.length; i++) {
						if (cellRects[i].contains(x, y)) {
							selectedIndex = i;
							break;
						}
					}

					int idx = controller.tabManager.selectedIndex;
					Config2.accentColor = colors[selectedIndex];
					controller.tabManager.itemAt(idx).contentList.refresh();
					super.host.repaint();

				} else {
					// The drag baseline is the raw screen y, not the scrolled one.
					dragStartY = e.lParam;
					super.host.repaint(area.x, area.y, area.width, area.height);
				}
			} else if (e.getEventType() == 261) {
				int rowHeight = Config2.getFont(Config2.fontId)
						.getHeight() + 3;
				// A move counts as a drag only after it covers at least one row height.
				if (Math.abs(e.lParam - dragStartY) >= rowHeight) {
					dragging = true;

					if (totalRows > visibleRows) {
						// Moving the finger up increases the offset: from 200 to 160 with 19-pixel
						// rows scrolls 2 rows. The result is then clamped so the last row stays at
						// the bottom and the offset never goes below 0.
						int rows = (dragStartY - e.lParam) / rowHeight;

						scrollOffset += rows;

						if (scrollOffset + visibleRows > totalRows) {
							scrollOffset = totalRows - visibleRows;
						}

						if (scrollOffset < 0) {
							scrollOffset = 0;
						}

						// The next drag step is measured from here, so any part of a row left over
						// is dropped.
						dragStartY = e.lParam;

						super.host.repaint(area.x, area.y, area.width, area.height);
					}
				}
			} else if (e.getEventType() == 262) {
				// A tap without a drag acts on the index pressed; -1 matches no case in
				// performAction.
				if (!dragging)
					performAction(savedIndex);
				savedIndex = -1;
				dragging = false;
			}
			break;
		}

		return true;
	}

	private void performAction(int index) {
		switch (index) {
		case 0: {
			String nameLabel = Menu.getCaption(213);
			String value = this.fileName;
			String title = nameLabel;
			// The text box allows 100 characters more than the current name's length.
			int maxSize = 100;
			if (value != null) {
				maxSize += value.length();
			}

			TextBox textBox = new TextBox(title, value, maxSize,
					TextField.ANY);

			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.addCommand(clearCommand);
			textBox.setCommandListener(this);

			super.host.showScreen(textBox, true);

		}
			break;
		case 1: {
			// The chosen directory comes back through onFileSelected, since this class is the
			// FileTarget.
			FileBrowser om = new FileBrowser(super.host);
			om.browseTargets(this, Menu.getCaption(383));
		}
			break;
		case 2: {
			// Hands the URL to the controller for the phone's own handling and counts it for modes
			// 2 and 3.
			controller.showNoticeForm(sourceUrl);

			if ((mode == 2) || (mode == 3))
				controller.incrementVisit("downtophone");

			dismiss();
		}
			break;
		case 3: {
			// validateName returns true when the name is not valid and has already set an alert,
			// so nothing is saved then.
			if (!validateName()) {
				if ((mode == 4)) {
					// Mode 4 writes the serialized tab straight to a file; any nonzero result code
					// shows a generic failure alert.
					int code = saveToFile();
					if (code == 0) {
						this.finished = false;
						super.host.repaint();

						controller.tabManager.showPopup(Menu
										.getCaption(416), false);
					} else {
						alert = new Alert2(
								super.host,
								"保存失败，请检查以下可能原因：存储路径是否正确、存储空间是否已满、或文件名是否正确",
								1, BrowserController.memoryLowId, true);

					}
				} else {
					// Other modes start a download unless the URL is already listed, in which case
					// the duplicate URL alert is shown.
					if (!BrowseScreen.containsUrl(sourceUrl)) {
						download();
						controller.incrementVisit("downtophone");
					} else
						alert = new Alert2(super.host, Menu
								.getCaption(350), 1, BrowserController.duplicateUrlId, true);
				}
			}
		}
			break;
		case 4: {
			// Builds the raw text of an HTTP GET for the source URL, with its cookies, referer and
			// target file name, and posts it as the body of a request to Config.fetchNewUrl.
			if (cloudAllowed) {

				boolean finished = false;
				if (!validateName()) {
					// Mode 4 cloud saves are named as HTML pages.
					if ((mode == 4) && (this.fileName != null)
							&& !this.fileName.toLowerCase().endsWith(".html")) {
						this.fileName += ".html";
					}

					String targetPath = sourceUrl;

					String savePath = fileName;
					Hashtable hds = headers;
					boolean httpMode = false;

					StringBuffer buf = new StringBuffer();

					Hashtable cookie = CookieManager.getInstance().getCookies(
							targetPath);
					buf.append("GET " + targetPath + " HTTP/1.1 \r\n");

					String host = Dispatcher.normalizeUrl(targetPath, "http://");
					host = host.substring(host.indexOf("://") + 3);
					int slash = host.indexOf('/');
					if (slash != -1)
						host = host.substring(0, slash);

					buf
							.append("Host: ")
							.append(host)
							.append("\r\n");

					buf.append("Connection: keep-alive").append("\r\n");
					buf.append("User-Agent: ").append(Config2.getUserAgent())
							.append("\r\n");
					buf.append("Q-UA: ").append(Config2.userAgent)
							.append("\r\n");

					buf.append("Accept: ")
							.append(
									"application/vnd.wap.xhtml+xml, application/xml, text/vnd.wap.wml, text/html, application/xhtml+xml, image/jpeg;q=0.5, image/png;q=0.5, image/gif;q=0.5, image/*;q=0.6, video/*, audio/*, */*;q=0.6")
							.append("\r\n");

					Object object = cookie.get("Cookie");
					Object qcookie = cookie.get("QCookie");

					if (object != null) {
						buf.append("Cookie").append(": ").append(
								object.toString()).append("\r\n");

					}

					if (qcookie != null) {
						buf.append("QCookie").append(": ").append(
								qcookie.toString()).append("\r\n");

					}

					String refer;
					if (hds != null
							&& ((refer = (String) hds.get("Referer")) != null))
						buf.append("Referer").append(": ").append(refer)
								.append("\r\n");

					// The auth token header is added only for hosts that Config2.isAllowedHost
					// accepts.
					if (Config2.isAllowedHost(Dispatcher.getHost(targetPath)))
						buf.append("Q-AUTH").append(": ").append(
								Config2.authToken).append("\r\n");

					buf.append("qfilename: ").append(
							Dispatcher.encodeUrl(savePath, true))
							.append("\r\n");
					if (!httpMode)
						buf.append("doc: download \r\n");

					byte[] content = buf.toString().getBytes();

					String action = Config.fetchNewUrl;

					HttpRequest rq = new HttpRequest(action);
					rq.method = "POST"; // post请求

					rq.setHeader("Content-Type", "application/multipart-formdata");
					
					rq.body = content;

					// The request is shown only if a new tab could be opened; the dialog is
					// dismissed either way.
					if (this.controller.addNewTab(false)) {
						this.reportDownloadType(this.fileName);
						ImageBrowserScreen origin = this.controller.tabManager.currentItem();
						origin.contentList.showRequest(rq);
					}

					finished = true;

				}

				if (finished) {
					if ((mode == 2) || (mode == 3)) {
						controller.incrementVisit("downtocloud");
					}

					dismiss();
				}

			}

			break;
		}
		case 5: {
			dismiss();
		}
			break;
		// Mode 7 confirms the colour by sending command 222 to the tab manager.
		case 7:
			controller.tabManager.onCommand(
					222, -1);
			break;
		}

		// Every action except in modes 4 and 7 remembers the current directory for the next
		// dialog, including a touch release that hit nothing.
		if (!(mode == 4 || mode == 7)) {
			lastPath = basePath;
		}

	}

	public final void dismiss() {
		// Only clears finished and repaints the dialog area.
		finished = false;
		super.host.repaint(area.x, area.y, area.width, area.height);
	}

	/**
	 * The user chose to download again a URL that is already in the download list; false while an
	 * alert from the checks is still to be read.
	 */


	public final boolean isFinished() {
		// The flag that dismiss and a successful mode 4 save clear and that setFinished sets.
		return this.finished;
	}

	public final void setFinished(boolean finished) {
		this.finished = finished;
	}

	public final void commandAction(Command c, Displayable displayable) {
		if (c.equals(okCommand)) {
			// OK accepts any text, even an empty one; validateName checks it only when a save or
			// download is attempted.
			String text = ((TextBox) displayable).getString();

			this.fileName = text;
			super.host.popScreenIfNeeded();
		} else if (c.equals(clearCommand))
			((TextBox) displayable).setString("");
		else if (c.equals(cancelCommand))
			super.host.popScreenIfNeeded();
	}

	private void resolvePath() {
		// Replaces fileName with the name FileStore.uniqueName gives for basePath; both saveToFile
		// and download call this right before the file name is used.
		fileName = FileStore.uniqueName(fileName, basePath);
	}

	public final int saveToFile() {
		byte[] content = null;
		// Mode 5 saves the splash data, mode 6 the caller's data, mode 4 the serialized tab, and
		// the other modes bytes loaded from the source URL.
		if (mode == 5)
			content = Config2.splashData;
		else if (6 == mode)
			content = data;
		else {
			if (4 == mode) {
				byte[] data = controller.serializeTab(dataId);
				// The space check uses the ".rob" name and the raw data length, without the 8
				// header bytes; a failure returns -1 with an alert set and nothing is saved.
				int err = FileStore.checkSpace(this.fileName + ".rob", this.basePath,
						data.length);

				if (this.checkError(err))
					return -1;

				byte[] ff = new byte[4];
				ff[0] = 1;
				ff[1] = '/';
				ff[2] = '\n';
				ff[3] = -4;

				int length = data.length;

				// Length as 4 bytes big endian, so a length of 300 gives 00 00 01 2C and a file of
				// 308 bytes in all.
				byte[] header = new byte[4];
				header[0] = (byte) (length >> 24);
				header[1] = (byte) ((length >> 16) & 0xff);
				header[2] = (byte) ((length >> 8) & 0xff);
				header[3] = (byte) (length & 0xff);

				content = new byte[length + ff.length + header.length];
				System.arraycopy(ff, 0, content, 0, 4);
				System.arraycopy(header, 0, content, 4, header.length);
				System.arraycopy(data, 0, content, header.length + ff.length,
						data.length);

			} else
				content = AppManager.loadBytes(sourceUrl);
		}

		// op tracks the last step reached: -1 when there is no content or opening fails, then -5
		// to -9 for delete, create, stream open, write and flush, and 0 only when every step
		// succeeded.
		int op = -1;
		if (content != null && content.length > 0) {
			FileConnection fc = null;
			DataOutputStream out = null;
			try {
				// The ".rob" suffix is added before resolvePath so that the unique name accounts
				// for it.
				if (mode == 4)
					this.fileName += ".rob";

				resolvePath();
				fc = (FileConnection) Connector
						.open(basePath + this.fileName,
								Connector.READ_WRITE);
				op = -5;
				// An existing file is deleted first, because FileConnection.create fails on a file
				// that already exists.
				if (fc.exists())
					fc.delete();
				op = -6;
				fc.create();
				op = -7;
				out = fc.openDataOutputStream();
				op = -8;
				out.write(content);
				op = -9;
				out.flush();
				out.close();
				fc.close();
				op = 0;
			} catch (Exception e) {
				try {
					if (out != null)
						out.close();
				} catch (Exception ex) {
				}
				try {
					if (fc != null)
						fc.close();
				} catch (Exception ex) {
				}
			}
		}

		// The directory is remembered whether or not the write succeeded, and the stored chars
		// under key 524310 always hold sharedPath, in every mode.
		if (mode == 4)
			sharedPath = basePath;
		else
			lastPath = basePath;
		RecordStoreDb.getDb3Store().putChars(524310,
				sharedPath.toCharArray());

		return op;
	}

	public final void onShow(boolean repainted) {
	}

	public final void onFileSelected(String name, String url) {
		// A changed directory is stored under key 524316, which the constructor reads the first
		// time basePath is loaded, and the layout is then computed again.
		String path = FileStore.buildUrl(name, url);
		if (!path.equalsIgnoreCase(basePath)) {
			basePath = path;
			RecordStoreDb.getDb3Store().putChars(524316,
					basePath.toCharArray());
			this.layoutItems();
		}
	}

	public final boolean download() {
		// Mode 4 names get a ".txt" suffix unless they are empty or already have one.
		if ((mode == 4) && (fileName != null) && (!fileName.equals(""))
				&& (!fileName.toLowerCase().endsWith(".txt"))) {
			fileName += ".txt";
		}

		resolvePath();
		ListItem req = new ListItem();
		req.url = sourceUrl;
		req.folder = basePath;
		req.fileName = fileName;
		req.total = (int) fileSize;
		if (headers != null)
			req.referer = (String) headers.get("Referer");

		// Space is checked for the file size before the file is created; a failure sets an alert
		// and returns false with the dialog left open.
		int err = FileStore.checkSpace(req.fileName, req.folder, req.total);

		if (this.checkError(err))
			return false;
		FileStore.createFile(req.fileName, req.folder);
		reportDownloadType(fileName);
		// The request goes to a browse tab and the dialog is dismissed; success returns true.
		controller.openBrowseTab(req);
		dismiss();

		return true;
	}

	private void reportDownloadType(String fileName) {
		int beginIndex = fileName.lastIndexOf('.');
		// Uses the text after the last dot if it has at most 4 characters; a name with no dot, or
		// with a longer ending, still counts if it ends in "_jar" or "_jad". Example: "game.jar"
		// and "game_jar" both count as "downloadjar", while "x.backup" counts nothing.
		if ((beginIndex == -1) || (fileName.length() - beginIndex > 5))
			if ((fileName.toLowerCase().endsWith("_jar"))
					|| (fileName.toLowerCase().endsWith("_jad")))
				beginIndex = fileName.length() - 4;
			else
				return;
		String tk;
		if ((tk = fileName.substring(beginIndex + 1).trim().toLowerCase()) != null
				&& tk.length() > 0)
			controller.incrementVisit("download" + tk);
	}

	private boolean checkError(int result) {
		// Maps FileStore result codes 3, 4, 5 and 6 to alerts and returns true for them; any other
		// code returns false and lets the caller go on.
		if (result == 5) {
			alert = new Alert2(super.host, Menu
					.getCaption(371), 1, BrowserController.memoryLowId, true);

			return true;
		}if (result == 3) {

			String message;
			// Code 3 shows a message specific to mode 4.
			if(mode==4)
			message= Menu
			.getCaption(419);
			else
			message= Menu
			.getCaption(359);

			alert = new Alert2(super.host, message, 1, BrowserController.memoryLowId, true);
			return true;
		}if (result == 6) {
			alert = new Alert2(super.host, Menu
					.getCaption(372), 1, BrowserController.memoryLowId, true);

			return true;
		}if (result == 4) {
			alert = new Alert2(super.host, Menu
					.getCaption(373), 1, BrowserController.memoryLowId, true);

			return true;
		}
		return false;
	}

	private boolean validateName() {
		boolean valid = FileStore.isValidName(fileName);

		if (!valid) {
			// A null or blank name gets its own message; any other rejected name gets a general
			// one.
			if ((this.fileName == null) || (this.fileName.trim().equals("")))
				this.alert = new Alert2(super.host, Menu
						.getCaption(365), 1, BrowserController.memoryLowId, true);

			else
				this.alert = new Alert2(super.host, Menu
						.getCaption(364), 1, BrowserController.memoryLowId, true);

		}

		// The result is inverted: true means the name was rejected and an alert is set.
		return !valid;
	}

}
