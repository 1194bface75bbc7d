/*
 * Draws a gain-versus-frequency chart on a Canvas and turns touches into gain edits for one
 * selected ear. ChartView feeds it scales, data and options, then calls drawChart on each frame
 * and forwards touch events to the base class. The base class dispatches those events to
 * onTouchDown, onTouchMove and onTouchUp. layoutChart fixes chartRect, unitX and unitY, and the
 * gain/Y/frequency conversions, hit tests and drawing all depend on those values. Each point is a
 * Bundle holding "ear", "freq" and "gain". Edits write "gain" back into that same Bundle and
 * report progress through notifyEvent types 1 and 2.
 */
package com.beldero.hear.lib.view.audio.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import hearing.sdk.core.app.view.chart.BaseChart;

final class ChartRenderer extends BaseChart<Bundle> {

	/**
	 * 0 shows every ear; any other value shows only points whose "ear" equals it.
	 */
	private int mode;

	private Canvas canvas;

	private SparseArray<String> levelLabels = null;
	private SparseIntArray levelColors = new SparseIntArray();
	/**
	 * Only hintLevel starts true, so the ear legend and its reserved row stay off until
	 * setHintEarEnabled(true).
	 */
	private boolean hintEar, hintLevel = true;
	/**
	 * Ear whose points can be dragged and are drawn on top; Integer.MIN_VALUE matches no ear, so
	 * touches select nothing.
	 */
	private int selectedEar;

	// 填充范围
	private float padding = 0f;
	// X轴坐标值高度
	private float bottomLabelOffset;
	// Y轴坐标文字宽度
	private float valueLabelWidth;
	/**
	 * Width of the snapping window in updateGain; half of it on each side of a scale value.
	 */
	private double stepSize;

	private boolean destroyed;

	ChartRenderer() {
		setEar(Integer.MIN_VALUE);
		setMode(0);
	}

	/**
	 * Repeat calls return at once; fields are dropped before the base class tears down its own
	 * state.
	 */
	@Override
	public void destroy() {
		if (destroyed) return;

		this.destroyed = true;
		
		if (levelColors != null)
			levelColors.clear();
		
		canvas = null;
		levelLabels = null;
		levelColors = null;

		super.destroy();
	}

	@Override
	protected boolean onTouchMove(float x, float y) {
		return updateGain(y, false);
	}

	/**
	 * Takes the first point in list order that belongs to the selected visible ear and passes the
	 * hit test; points of other ears can never be grabbed.
	 */
	@Override
	protected boolean onTouchDown(float x, float y) {
		this.selectedIndex = Integer.MIN_VALUE;

		for (int i = 0, len = data.size(); i < len; i++) {
			Bundle item = data.get(i);
			if (!isSelectedEar(item.getInt("ear"))) {
				continue;
			}
			//匹配
			if (isHit(i, x, y)) {
				this.selectedIndex = i;
				break;
			}
		}

		if (this.selectedIndex != Integer.MIN_VALUE) {
			select(this.selectedIndex);
		}

		return this.selectedIndex != Integer.MIN_VALUE;
	}

	@Override
	protected boolean onTouchUp(float x, float y) {
		return updateGain(y, true);
	}

	/**
	 * Shared by move and release: converts y to gain, snaps it, clamps it, and writes it into the
	 * selected Bundle. Returns true whenever a point is held, even if the gain did not change.
	 */
	private boolean updateGain(float y, boolean commit) {
		if (selectedIndex == Integer.MIN_VALUE) return false;

		// y -> gain
		double gain = yToGain(y);

		// 吸附标准值
		double half = stepSize / 2;

		// With stepSize 20, a gain of 33 lies inside (20, 40) around 30 and becomes 30. Window
		// bounds are exclusive, so a gain exactly halfway between two values stays unsnapped.
		for (double standard : yScale) {
			if (gain < standard + half && gain > standard - half) {
				gain = standard; //吸附点
				break;
			}
		}

		gain = limitValue(gain);

		Bundle selected = data.get(selectedIndex);
		// Exact double comparison; after snapping, repeated moves within the same window produce
		// no change and no redraw.
		boolean changed = gain != selected.getDouble("gain");

		// Event 1 goes out once before the first edit of a drag; later moves are skipped because
		// the last event type is already 1.
		if (changed) {
			// 首次修改前通知
			if (getLastEventType() != 1) {
				Bundle extra = new Bundle();
				extra.putInt("num", selectedIndex);
				notifyEvent(1, extra);
			}
			selected.putDouble("gain", gain);
		}

		// 抬起时通知
		if (commit) {
			// Release always reports event 2 with the point index, whether or not the value moved.
			Bundle extra = new Bundle();
			extra.putInt("num", selectedIndex);
			notifyEvent(2, extra);
		}

		if (changed) {
			refresh();
		}
		return true;
	}

	@Override
	public void drawChart(Canvas canvas, final float width, final float height) {
		super.drawChart(canvas, width, height);
		
		if (width < 1 || height < 1) return;

		if (canvas == null) return;
		
		// 帮助快速访问
		this.canvas = canvas;

		// White fill and then a black outline over the full view, before the chart content.
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

		// 边框
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(0, 0, viewWidth, viewHeight, paint);

		// Order sets the layering: bands under the legend and axes, and points drawn last so they
		// stay visible.
		drawLevelBands();
		drawLegend();
		drawAxes();
		drawPoints();
	}

	@Override
	protected float getPointX(int index) {
		if (isIndexInvalid(index)) return Float.NaN;

		Bundle point = data.get(index);
		// 返回：频率对应的屏幕X位置
		return freqToX(point.getInt("freq"));
	}

	/**
	 * Unlike getPointX, no index check is made here, so callers must pass a valid index.
	 */
	@Override
	protected float getPointY(int index) {
		Bundle point = data.get(index);
		return gainToY(point.getDouble("gain"));
	}

	// 计算各控件坐标系位置关系
	@Override
	protected void layoutChart(float widthPixels, float heightPixels) {
		// Reserves room for the title, value labels, legend rows and X labels around the plot,
		// then derives the unit sizes used by every conversion.
		float actH = heightPixels - padding * 2;

		int labelHeight;
		int legendLines = 2;

		// Y轴文本
		measureText("响度 (单位： dB)", textBounds);
		labelHeight = textBounds.height();
		float titleOffset = textBounds.height() + padding;

		// Y轴坐标文本
		measureText("0000", textBounds);
		valueLabelWidth = textBounds.width();
		// 实际绘制区域宽度(去掉填充范围、左侧文本和坐标文本宽度)
		float propActW = widthPixels - padding * 2 - labelHeight * 2 - valueLabelWidth;

		// 实际绘制区域左边线起始位置(填充范围 + 标签高度 + 坐标文本宽度)
		float actX = titleOffset + valueLabelWidth;

		// 图例所占行数
		measureText("X Left O Right", textBounds);
		if (!hintEar) {
			legendLines = 1;
		}
		// One legend row when the ear legend is hidden, two when it is shown, removed from the top
		// of the plot.
		float actBottom = actH - textBounds.height() * legendLines;
		float actY = padding + textBounds.height() * legendLines;

		// X轴坐标轴文字
		measureText("12.0k", textBounds);
		// X轴坐标值高度
		bottomLabelOffset = textBounds.height();
		bottomLabelOffset = (float) (bottomLabelOffset * 1.5);
		actBottom -= bottomLabelOffset;

		// X轴文本
		measureText("频率 (单位： Hz)", textBounds);
		float actHeight = actBottom - textBounds.height();

		// Columns are evenly spaced by index, not by frequency, so 250 and 12000 are just
		// neighbouring slots; nine scale entries give eight gaps.
		float stepX = propActW / (xScale.size() - 1);

		chartWidth = propActW;
		chartHeight = actHeight;
		chartRect.left = actX;
		chartRect.right = chartRect.left + chartWidth;
		chartRect.top = actY;
		chartRect.bottom = chartRect.top + chartHeight;

		unitX = stepX;
		// Example: a 300 px plot over -10..110 gives unitY 2.5 px per dB.
		unitY = (float) (chartHeight / (maxValue - minValue));

		// 触摸控制点半径为两方向单位长度较小值的两倍
		pointRadius = unitX < unitY ? unitX : unitY;
		// Twice the smaller unit; with unitX 40 and unitY 2.5, the radius is 5 px.
		pointRadius *= 2.0f;

		super.layoutChart(widthPixels, heightPixels);
	}

	// 画坐标轴
	private void drawAxes() {
		// 分别画X Y轴坐标系
		paint.setStyle(Paint.Style.FILL);
		// Null X entries draw a thick green border line with no label; real frequencies draw thin
		// gray lines centred under their labels.
		int i = 0;
		for (Double x : xScale) {
			if (x == null) {
				paint.setColor(0xff1f8023);
				paint.setStrokeWidth(6);
			} else {
				paint.setColor(Color.GRAY);
				paint.setStrokeWidth(2);
			}
			float lineX = chartRect.left + unitX * i++;
			canvas.drawLine(lineX, chartRect.top, lineX, chartRect.bottom, paint);
			if (x == null) continue;

			text = BaseChart.formatValue(x, 0);
			measureText(text, textBounds);
			// 偏移居中
			lineX -= textBounds.width() / 2;
			float lineY = chartRect.bottom + this.bottomLabelOffset / 2 + textBounds.height() / 2;
			paint.setColor(Color.GRAY);
			canvas.drawText(text, lineX, lineY, paint);
		}
		int color;
		// Only multiples of 10 get a gridline and label; -10 and 110 are drawn thick and green as
		// the range edges.
		for (Double y : yScale) {
			if (y == null || y % 10 != 0)
				continue;
			float lineY = gainToY(y);
			float stroke;
			if (y == -10 | y == 110) {
				stroke = 6;
				color = 0xff22b573;
			} else {
				stroke = 2;
				color = Color.GRAY;
			}
			paint.setStrokeWidth(stroke);
			paint.setColor(color);
			canvas.drawLine(chartRect.left, lineY, chartRect.right, lineY,
					paint);
			text = BaseChart.formatValue(y, 0, true);
			measureText(text, textBounds);
			// 数值文字在左侧居中
			float textPos = chartRect.left - valueLabelWidth / 2 - textBounds.width() / 2;
			lineY += textBounds.height() / 2;
			paint.setColor(Color.GRAY);
			canvas.drawText(text, textPos, lineY, paint);
		}
	}

	private void drawLegend() {
		if (!hintEar)
			return;

		paint.setStyle(Paint.Style.FILL);
		float textPos;
		String left = "X", right = "O";
		measureText("X Left O Right", textBounds);

		// Baseline sits one text height plus descent from the top, inside the legend rows reserved
		// by layoutChart.
		float yPos = textBounds.height() + fontMetrics.descent;
		textPos = chartRect.left;
		text = left;
		paint.setColor(Color.BLUE);
		measureText(text, textBounds);
		canvas.drawText(text, textPos, yPos,
				paint);
		// Labels are laid out left to right, each advanced by the measured width of the previous
		// text plus a fixed gap.
		textPos += textBounds.width() + 5;
		text = "Left";
		paint.setColor(Color.BLACK);
		measureText(text, textBounds);
		canvas.drawText(text, textPos, yPos,
				paint);
		textPos += textBounds.width() + 20;
		text = right;
		paint.setColor(Color.RED);
		measureText(text, textBounds);
		canvas.drawText(text, textPos, yPos,
				paint);
		textPos += textBounds.width() + 5;
		text = "Right";
		paint.setColor(Color.BLACK);
		measureText(text, textBounds);
		canvas.drawText(text, textPos, yPos,
				paint);
	}

	/**
	 * Draws a band only for scale values that start a level (-10, 25, 40, 55, 70, 90), each
	 * spanning up to the next boundary. The default scale -10, 10, ..., 110 contains only -10, 70
	 * and 90, so just those three bands appear.
	 */
	private void drawLevelBands() {
		paint.setStyle(Paint.Style.FILL);
		int lower;
		int upper;
		float lowerPos;
		float upperPos;
		for (Double value : yScale) {
			int y = value.intValue();
			if (y == 70 | y == 90 | y == -10 | y == 25 | y == 40
					| y == 55) {
				switch (y) {
				case -10:
					lower = -10;
					upper = 25;
					text = levelLabels == null ? "Normal" :
							levelLabels.get(0, "Normal");
					paint.setColor(levelColors.get(0, 0x60FFFFCD));
					break;
				case 25:
					lower = 25;
					upper = 40;
					text = levelLabels == null ? "Mild" :
							levelLabels.get(1, "Mild");
					paint.setColor(levelColors.get(1, 0x78FFE0CD));
					break;
				case 40:
					lower = 40;
					upper = 55;
					text = levelLabels == null ? "Moderate" :
							levelLabels.get(2, "Moderate");
					paint.setColor(levelColors.get(2, 0xC8FFE1CD));
					break;
				case 55:
					lower = 55;
					upper = 70;
					text = levelLabels == null ? "Moderate Severe" :
							levelLabels.get(3, "Moderate Severe");
					paint.setColor(levelColors.get(3, 0xFFFFE2CD));
					break;
				case 70:
					lower = 70;
					upper = 90;
					text = levelLabels == null ? "Severe" :
							levelLabels.get(4, "Severe");
					paint.setColor(levelColors.get(4, 0xFFE3FFCD));
					break;
				case 90:
				default:
					lower = 90;
					upper = 110;
					text = levelLabels == null ? "Profound" :
							levelLabels.get(5, "Profound");
					paint.setColor(levelColors.get(5, 0xFFD6BFFF));
				}
			} else
				continue;
			// Y grows with gain, so the "lower" gain is the upper edge on screen; the label is
			// centred vertically in the band.
			lowerPos = gainToY(lower);
			upperPos = gainToY(upper);

			canvas.drawRect(chartRect.left, lowerPos, chartRect.right, upperPos, paint);

			// 等级文字
			paint.setColor(Color.GRAY);
			if (hintLevel && !TextUtils.isEmpty(text)) {
				measureText(text, textBounds);
				canvas.drawText(text, chartRect.left, lowerPos
						+ (upperPos - lowerPos) / 2 + textBounds.height()/2,
						paint);
			}
		}
	}

	/**
	 * Right-ear points (2) are drawn as circles and all others as crosses. Consecutive points of
	 * the same ear are joined in list order.
	 */
	private void drawPoints() {
		if (data == null)
			return;
		// 十字定位
		Bundle pointData;
		int currEar;
		float prevLeftX = 0, prevLeftY = 0;
		float prevX = 0, prevY = 0;
		// Cross arms reach radius·sin45° along each axis, so a cross spans the same diagonal as a
		// circle.
		float half = (float) (pointRadius * Math.sin(Math.toRadians(45)));
		paint.setStrokeWidth(4f);

		// The first pass draws unselected ears and the second the selected ear, so selected lines
		// end up on top; the first-point flags reset per pass.
		for (boolean active : new boolean[]{false, true}) {
			int i = -1;
			boolean firstLeft = true;
			boolean first = true;
			for (Object object : data) {
				i++;
				pointData = (Bundle) object;
				if (pointData == null) continue;

				currEar = pointData.getInt("ear");

				if (!isVisibleEar(currEar) || isSelectedEar(currEar) != active) {
					continue;
				}

				PointF point = getPoint(i, false);
				if (point == null) continue;

				paint.setColor(earColor(currEar));
				if (currEar == 2) {
					paint.setStyle(Paint.Style.STROKE);
					// draw right
					canvas.drawCircle(point.x, point.y, pointRadius,
							paint);
					if (first) {
						first = false;
						prevX = point.x;
						prevY = point.y;
						continue;
					}
					paint.setStyle(Paint.Style.FILL);
					canvas.drawLine(prevX, prevY, point.x, point.y, paint);
					prevX = point.x;
					prevY = point.y;
				} else {
					paint.setStyle(Paint.Style.FILL);
					canvas.drawLine(point.x - half, point.y - half,
							point.x + half, point.y + half, paint);
					canvas.drawLine(point.x + half, point.y - half,
							point.x - half, point.y + half, paint);
					if (firstLeft) {
						firstLeft = false;
						prevLeftX = point.x;
						prevLeftY = point.y;
						continue;
					}
					paint.setStyle(Paint.Style.FILL);
					canvas.drawLine(prevLeftX, prevLeftY, point.x, point.y, paint);
					prevLeftX = point.x;
					prevLeftY = point.y;
				}
			}
		}
	}

	protected int earColor(int ear) {
		return ear == 2 ? 0xffff0000 : 0xff0084f2;
	}

	void setHintEarEnabled(boolean flag) {
		hintEar = flag;
	}

	void setHintLevelEnabled(boolean flag) {
		hintLevel = flag;
	}

	void setLevelLabels(SparseArray<String> labels) {
		this.levelLabels = labels;
	}

	/**
	 * Maps colors to levels 0..5, repeating the last entry when short: {a, b} gives a to level 0
	 * and b to levels 1 to 5. Null or empty input uses the defaults.
	 */
	void setLevelColors(int[] colors) {
		if (colors == null || colors.length < 1)
			colors = new int[]{0x60FFFFCD, 0x78FFE0CD, 0xC8FFE1CD,
					0xFFFFE2CD, 0xFFE3FFCD, 0xFFD6BFFF};

		// 等级0-5，颜色不足时沿用最后一个
		final int[] keys = {0, 1, 2, 3, 4, 5};

		for (int i = 0, level, end = keys.length; i < end; i++) {
			level = keys[i];
			this.levelColors.put(level, colors[
					i >= colors.length ? colors.length - 1 : i
			]);
		}
	}

	/**
	 * 0 is ignored, so the current selection stays.
	 */
	void setEar(int ear) {
		if (ear == 0)
			return;

		this.selectedEar = ear;
	}

	void setMode(int mode) {
		this.mode = mode;
	}

	void setStepSize(double stepSize) {
		this.stepSize = stepSize;
	}

	/**
	 * 是否当前模式可见
	 */
	private boolean isVisibleEar(int ear) {
		return mode == 0 || ear == mode;
	}

	/**
	 * 是否选中状态值
	 */
	private boolean isSelectedEar(int ear) {
		return isVisibleEar(ear) && selectedEar == ear;
	}

	/**
	 * Inverse of gainToY; gain increases downward from minValue at chartRect.top.
	 */
	private double yToGain(float y) {
		return (y - chartRect.top) / unitY + minValue;
	}

	private float gainToY(double gain) {
		return (float) (chartRect.top + (gain - minValue) * unitY);
	}

	/**
	 * Finds the column by exact match on the scale; a frequency missing from xScale yields NaN.
	 */
	private float freqToX(double freq) {
		int i = xScale.indexOf(freq);
		if (i < 0) return Float.NaN;

		return chartRect.left + unitX*i;
	}
}
