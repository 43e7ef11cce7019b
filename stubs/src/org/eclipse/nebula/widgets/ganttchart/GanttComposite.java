// Stand-in for Nebula's GanttChart, written for Vela calendar from GanttPane's calls only (not from Nebula's code).
package org.eclipse.nebula.widgets.ganttchart;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;

/**
 * The drawing surface of a GanttChart: a two-row time header, the section names in a left column,
 * one band per section and the events' bars in it. Horizontal scrolling covers the events' dates plus a margin,
 * vertical scrolling covers the sections. It lays itself out again and redraws after every change.
 * <p>
 * Zoom levels (lower = more detail): 0-3 hours, 4-6 days (5 = initial), 7-8 weeks, 9-10 months.
 */
public class GanttComposite extends Canvas {

	/** pixels per day, tick unit, ticks per step, tick label, upper header unit, its label */
	private record Level(double pxPerDay, ChronoUnit unit, int step, DateTimeFormatter label, ChronoUnit major,
			DateTimeFormatter majorLabel) {
	}

	private static final DateTimeFormatter DAY = fmt("EEEE d MMMM yyyy");
	private static final DateTimeFormatter MONTH = fmt("MMMM yyyy");
	private static final DateTimeFormatter YEAR = fmt("yyyy");
	private static final Level[] LEVELS = {
			new Level(1440, ChronoUnit.HOURS, 1, fmt("HH:mm"), ChronoUnit.DAYS, DAY),
			new Level(960, ChronoUnit.HOURS, 1, fmt("HH"), ChronoUnit.DAYS, DAY),
			new Level(480, ChronoUnit.HOURS, 2, fmt("HH"), ChronoUnit.DAYS, DAY),
			new Level(240, ChronoUnit.HOURS, 6, fmt("HH:mm"), ChronoUnit.DAYS, fmt("EEE d MMM yyyy")),
			new Level(150, ChronoUnit.DAYS, 1, fmt("EEE d"), ChronoUnit.MONTHS, MONTH),
			new Level(96, ChronoUnit.DAYS, 1, fmt("EEE d"), ChronoUnit.MONTHS, MONTH),
			new Level(44, ChronoUnit.DAYS, 1, fmt("d"), ChronoUnit.MONTHS, MONTH),
			new Level(22, ChronoUnit.WEEKS, 1, fmt("d MMM"), ChronoUnit.MONTHS, MONTH),
			new Level(10, ChronoUnit.WEEKS, 1, fmt("d/M"), ChronoUnit.MONTHS, fmt("MMM yyyy")),
			new Level(4, ChronoUnit.MONTHS, 1, fmt("MMM"), ChronoUnit.YEARS, YEAR),
			new Level(1.6, ChronoUnit.MONTHS, 1, fmt("MMM"), ChronoUnit.YEARS, YEAR) };
	static final int MIN_ZOOM = 0;
	static final int MAX_ZOOM = LEVELS.length - 1;
	static final int INITIAL_ZOOM = 5;
	private static final long DAY_MS = 86_400_000L;
	private static final int MARGIN_PX = 60;

	private final List<GanttSection> sections = new ArrayList<>();
	private final List<GanttEvent> events = new ArrayList<>();
	/** bars drawn by the last paint, for the tooltip */
	private final Map<GanttEvent, Rectangle> bars = new LinkedHashMap<>();
	private final Font bold;
	private final Color bandColor = new Color(238, 242, 248);
	private final Color gridColor = new Color(215, 218, 224);
	private int zoom = INITIAL_ZOOM;
	private boolean dirty = true;
	private boolean hadEvents;
	private long originMs;
	private double pxPerMs;
	private int leftWidth = 120;
	private int rowHeight;
	private int laneHeight;
	private Shell tip;
	private GanttEvent tipEvent;

	GanttComposite(GanttChart chart) {
		super(chart, SWT.H_SCROLL | SWT.V_SCROLL | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		FontData[] fd = getFont().getFontData();
		for (FontData d : fd)
			d.setStyle(SWT.BOLD);
		bold = new Font(getDisplay(), fd);
		addListener(SWT.Paint, e -> paint(e.gc));
		addListener(SWT.Resize, e -> changed());
		getHorizontalBar().addListener(SWT.Selection, e -> scrolled());
		getVerticalBar().addListener(SWT.Selection, e -> scrolled());
		addListener(SWT.MouseHover, e -> showTip(eventAt(e.x, e.y)));
		addListener(SWT.MouseMove, e -> {
			if (tipEvent != null && eventAt(e.x, e.y) != tipEvent)
				hideTip();
		});
		addListener(SWT.MouseExit, e -> hideTip());
		addListener(SWT.MouseDown, e -> hideTip());
		addListener(SWT.Dispose, e -> {
			if (tip != null)
				tip.dispose();
			bold.dispose();
			bandColor.dispose();
			gridColor.dispose();
		});
	}

	private static DateTimeFormatter fmt(String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.getDefault());
	}

	// ---- model ----------------------------------------------------------------------------------

	void addSection(GanttSection section) {
		sections.add(section);
		changed();
	}

	void addEvent(GanttEvent event) {
		events.add(event);
		changed();
	}

	/** Removes every section; their events stay registered but are no longer drawn. */
	public void clearGanttSections() {
		for (GanttSection s : sections) {
			for (GanttEvent e : s.events)
				e.section = null;
			s.events.clear();
		}
		sections.clear();
		getVerticalBar().setSelection(0);
		changed();
	}

	/** Removes every event. */
	public void clearGanttEvents() {
		for (GanttEvent e : events)
			if (e.section != null)
				e.section.events.remove(e);
		events.clear();
		changed();
	}

	/** Removes events and sections; the next events are shown from their start. */
	public void clearChart() {
		clearGanttEvents();
		clearGanttSections();
		hadEvents = false;
		getHorizontalBar().setSelection(0);
	}

	/** @return false if the event is null or not in this chart */
	public boolean removeEvent(GanttEvent event) {
		if (event == null)
			return false;
		boolean found = events.remove(event);
		if (event.section != null) {
			found |= event.section.events.remove(event);
			event.section = null;
		}
		changed();
		return found;
	}

	/** Lower = more detail; clamped to the supported levels; the time in the middle stays in the middle. */
	public void setZoomLevel(int level) {
		level = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		if (level == zoom)
			return;
		ensureLayout();
		int mid = leftWidth + Math.max(0, getClientArea().width - leftWidth) / 2;
		long center = timeAt(mid);
		zoom = level;
		layoutNow(center, mid);
		hideTip();
		redraw();
	}

	/** Marks the layout as old and redraws; every mutation ends here. */
	void changed() {
		dirty = true;
		hideTip();
		if (!isDisposed())
			redraw();
	}

	private void scrolled() {
		hideTip();
		redraw();
	}

	// ---- layout ---------------------------------------------------------------------------------

	private void ensureLayout() {
		if (dirty)
			layoutNow(hadEvents ? timeAt(leftWidth) : Long.MIN_VALUE, leftWidth);
	}

	/** Computes sizes, lanes and the time range, then sets the scroll bars so that anchorMs is at anchorPx. */
	private void layoutNow(long anchorMs, int anchorPx) {
		dirty = false;
		GC gc = new GC(this);
		int fh = gc.getFontMetrics().getHeight();
		rowHeight = fh + 8;
		laneHeight = fh + 14;
		gc.setFont(bold);
		int nameWidth = 0;
		for (GanttSection s : sections)
			nameWidth = Math.max(nameWidth, gc.textExtent(s.name).x);
		gc.dispose();
		leftWidth = Math.max(120, Math.min(300, nameWidth + 16));

		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		int y = 0;
		for (GanttSection s : sections) {
			List<GanttEvent> sorted = new ArrayList<>(s.events);
			sorted.sort(Comparator.comparingLong(e -> e.startMs));
			List<GanttEvent> lastInLane = new ArrayList<>();
			for (GanttEvent e : sorted) {
				int lane = 0;
				while (lane < lastInLane.size() && lastInLane.get(lane).endMs > e.startMs)
					lane++;
				if (lane < lastInLane.size())
					lastInLane.get(lane).nextInLaneMs = e.startMs;
				else
					lastInLane.add(null);
				lastInLane.set(lane, e);
				e.lane = lane;
				e.nextInLaneMs = Long.MAX_VALUE;
				min = Math.min(min, e.startMs);
				max = Math.max(max, e.endMs);
			}
			s.top = y;
			s.height = Math.max(1, lastInLane.size()) * laneHeight;
			y += s.height;
		}
		boolean any = min <= max;
		if (!any) {
			min = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli();
			max = min + 7 * DAY_MS;
		}
		pxPerMs = LEVELS[zoom].pxPerDay() / DAY_MS;
		originMs = min - (long) (MARGIN_PX / pxPerMs);
		int totalWidth = (int) Math.min(Integer.MAX_VALUE / 2, Math.ceil((max - originMs) * pxPerMs) + MARGIN_PX);

		Rectangle ca = getClientArea();
		int bodyWidth = Math.max(1, ca.width - leftWidth);
		int hs = anchorMs == Long.MIN_VALUE ? 0 : (int) Math.round((anchorMs - originMs) * pxPerMs) + leftWidth - anchorPx;
		setBar(getHorizontalBar(), hs, totalWidth, bodyWidth);
		setBar(getVerticalBar(), getVerticalBar().getSelection(), y, Math.max(1, ca.height - rowHeight * 2));
		hadEvents = any;
	}

	private static void setBar(ScrollBar bar, int selection, int total, int visible) {
		int max = Math.max(total, visible);
		selection = Math.max(0, Math.min(selection, max - visible));
		bar.setValues(selection, 0, max, visible, Math.max(1, visible / 20), Math.max(1, visible * 9 / 10));
	}

	private int xOf(long ms) {
		double x = leftWidth + (ms - originMs) * pxPerMs - getHorizontalBar().getSelection();
		return (int) Math.round(Math.max(-100_000, Math.min(100_000, x)));
	}

	private long timeAt(int x) {
		return originMs + (long) ((x - leftWidth + getHorizontalBar().getSelection()) / pxPerMs);
	}

	/** First tick of the unit at or before ms, in the system time zone. */
	private static ZonedDateTime floor(long ms, ChronoUnit unit, int step) {
		ZonedDateTime t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault());
		switch (unit) {
		case HOURS:
			t = t.truncatedTo(ChronoUnit.HOURS);
			return t.withHour(t.getHour() - t.getHour() % step);
		case DAYS:
			return t.truncatedTo(ChronoUnit.DAYS);
		case WEEKS:
			DayOfWeek first = WeekFields.of(Locale.getDefault()).getFirstDayOfWeek();
			return t.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(first));
		case MONTHS:
			return t.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
		default:
			return t.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
		}
	}

	// ---- painting -------------------------------------------------------------------------------

	private void paint(GC gc) {
		ensureLayout();
		Display d = getDisplay();
		Rectangle ca = getClientArea();
		int top = rowHeight * 2;
		int vs = getVerticalBar().getSelection();
		Level lv = LEVELS[zoom];
		long from = timeAt(leftWidth), to = timeAt(ca.width);
		gc.setBackground(d.getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		gc.fillRectangle(ca);

		// bands and the time grid
		for (int i = 0; i < sections.size(); i++) {
			GanttSection s = sections.get(i);
			int y = top + s.top - vs;
			if (i % 2 == 1) {
				gc.setBackground(bandColor);
				gc.fillRectangle(0, y, ca.width, s.height);
			}
			gc.setForeground(gridColor);
			gc.drawLine(0, y + s.height - 1, ca.width, y + s.height - 1);
		}
		gc.setClipping(leftWidth, top, ca.width - leftWidth, ca.height - top);
		gc.setForeground(gridColor);
		for (ZonedDateTime t = floor(from, lv.unit(), lv.step()); ms(t) <= to; t = t.plus(lv.step(), lv.unit()))
			gc.drawLine(xOf(ms(t)), top, xOf(ms(t)), ca.height);

		// bars
		bars.clear();
		for (GanttSection s : sections) {
			int y = top + s.top - vs;
			if (y > ca.height || y + s.height < top)
				continue;
			for (GanttEvent e : s.events)
				if (e.endMs >= from && e.startMs <= to)
					drawBar(gc, e, y + e.lane * laneHeight, ca.width);
		}

		// section names
		gc.setClipping(0, top, leftWidth, ca.height - top);
		gc.setBackground(d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, top, leftWidth, ca.height - top);
		gc.setFont(bold);
		gc.setForeground(d.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		for (GanttSection s : sections) {
			int y = top + s.top - vs;
			gc.drawText(s.name, 6, y + (Math.min(s.height, laneHeight) - gc.getFontMetrics().getHeight()) / 2, true);
			gc.setForeground(gridColor);
			gc.drawLine(0, y + s.height - 1, leftWidth, y + s.height - 1);
			gc.setForeground(d.getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
		}

		// header: upper unit, then the ticks
		gc.setClipping((Rectangle) null);
		gc.setBackground(d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		gc.fillRectangle(0, 0, ca.width, top);
		header(gc, from, to, lv.major(), 1, lv.majorLabel(), 0);
		gc.setFont(getFont());
		header(gc, from, to, lv.unit(), lv.step(), lv.label(), rowHeight);
		gc.setClipping((Rectangle) null);
		gc.setForeground(d.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(leftWidth, rowHeight, ca.width, rowHeight);
		gc.drawLine(0, top - 1, ca.width, top - 1);
		gc.drawLine(leftWidth - 1, 0, leftWidth - 1, ca.height);
	}

	private static long ms(ZonedDateTime t) {
		return t.toInstant().toEpochMilli();
	}

	/** One header row: a cell per unit, its label kept visible at the left edge. */
	private void header(GC gc, long from, long to, ChronoUnit unit, int step, DateTimeFormatter label, int y) {
		Rectangle ca = getClientArea();
		for (ZonedDateTime t = floor(from, unit, step); ms(t) <= to; t = t.plus(step, unit)) {
			int x0 = xOf(ms(t)), x1 = xOf(ms(t.plus(step, unit)));
			int left = Math.max(x0, leftWidth);
			String text = label.format(t);
			gc.setClipping(left, y, Math.max(0, Math.min(x1, ca.width) - left), rowHeight);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
			// the label sticks to the left edge, then slides out with the end of its cell
			gc.drawText(text, x0 >= leftWidth ? x0 + 4 : Math.min(left + 4, x1 - gc.textExtent(text).x - 4), y + 4, true);
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			gc.drawLine(x0, y, x0, y + rowHeight);
		}
	}

	private void drawBar(GC gc, GanttEvent e, int laneY, int right) {
		Display d = getDisplay();
		int h = laneHeight - 10;
		int y = e.verticalAlignment == SWT.TOP ? laneY + 2
				: e.verticalAlignment == SWT.BOTTOM ? laneY + laneHeight - h - 2 : laneY + (laneHeight - h) / 2;
		int x = xOf(e.startMs), w = Math.max(2, xOf(e.endMs) - x);
		Color c = e.color != null && !e.color.isDisposed() ? e.color : d.getSystemColor(SWT.COLOR_DARK_GREEN);
		gc.setBackground(c);
		gc.fillRectangle(x, y, w, h);
		gc.setAlpha(110);
		gc.setForeground(d.getSystemColor(SWT.COLOR_WHITE));
		gc.fillGradientRectangle(x, y, w, h / 2, true);
		int done = w * e.percentComplete / 100;
		gc.setBackground(d.getSystemColor(SWT.COLOR_BLACK));
		gc.setAlpha(90);
		gc.fillRectangle(x, y + h - h / 3, done, h / 3);
		gc.setAlpha(160);
		gc.setForeground(d.getSystemColor(SWT.COLOR_BLACK));
		gc.drawRectangle(x, y, w - 1, h - 1);
		gc.setAlpha(255);
		bars.put(e, new Rectangle(x, y, w, h));

		// the name inside the bar (from its visible start) if it fits, else after it up to the next bar
		Point size = gc.textExtent(e.name);
		Rectangle old = gc.getClipping();
		int textX = Math.max(x, leftWidth) + 4;
		if (textX + size.x + 4 <= x + w) {
			RGB rgb = c.getRGB();
			boolean light = rgb.red * 299 + rgb.green * 587 + rgb.blue * 114 > 150_000;
			gc.setForeground(d.getSystemColor(light ? SWT.COLOR_BLACK : SWT.COLOR_WHITE));
			gc.drawText(e.name, textX, y + (h - size.y) / 2 - 1, true);
		} else {
			int end = e.nextInLaneMs == Long.MAX_VALUE ? right : xOf(e.nextInLaneMs) - 2;
			gc.setClipping(old.intersection(new Rectangle(x + w + 3, laneY, Math.max(0, end - x - w - 3), laneHeight)));
			gc.setForeground(d.getSystemColor(SWT.COLOR_LIST_FOREGROUND));
			gc.drawText(e.name, x + w + 3, y + (h - size.y) / 2, true);
			gc.setClipping(old);
		}
	}

	// ---- tooltip --------------------------------------------------------------------------------

	private GanttEvent eventAt(int x, int y) {
		GanttEvent hit = null;
		for (Map.Entry<GanttEvent, Rectangle> b : bars.entrySet())
			if (b.getValue().contains(x, y) && x >= leftWidth && y >= rowHeight * 2)
				hit = b.getKey();
		return hit;
	}

	private void showTip(GanttEvent e) {
		if (e == null || e.tooltip == null || e == tipEvent)
			return;
		hideTip();
		Display d = getDisplay();
		if (tip == null) {
			tip = new Shell(getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
			GridLayout gl = new GridLayout();
			gl.marginWidth = gl.marginHeight = 6;
			tip.setLayout(gl);
			Label title = new Label(tip, SWT.NONE);
			title.setFont(bold);
			new Label(tip, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			tip.setBackground(d.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
			for (var child : tip.getChildren()) {
				child.setBackground(d.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
				child.setForeground(d.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
			}
		}
		((Label) tip.getChildren()[0]).setText(e.tooltip.title);
		((Label) tip.getChildren()[1]).setText(e.tooltip.content);
		tip.pack();
		Point p = d.getCursorLocation();
		Rectangle m = getMonitor().getClientArea();
		Point size = tip.getSize();
		int x = Math.max(m.x, Math.min(p.x + 12, m.x + m.width - size.x));
		int y = p.y + 20 + size.y <= m.y + m.height ? p.y + 20 : Math.max(m.y, p.y - 8 - size.y);
		tip.setLocation(x, y);
		tip.setVisible(true);
		tipEvent = e;
	}

	private void hideTip() {
		tipEvent = null;
		if (tip != null && !tip.isDisposed())
			tip.setVisible(false);
	}
}
