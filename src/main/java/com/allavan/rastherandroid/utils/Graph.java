/*
 * Draws a live line chart of one measurement over time, built on AChartEngine. The constructor
 * stores the min/max threshold strings and calls start, which builds the dataset and renderer and
 * creates the chart view. addValue then plots each sample, and pause rebuilds the view with
 * horizontal panning. Each sample goes into one of three colour-coded series (below, within or
 * above the thresholds), and helper series draw the segment where the band changes. The Y axis
 * grows to round bounds (1, 2, 5 or 10 times a power of ten) as new extremes arrive, and the X
 * axis scrolls in 30-second windows.
 */
package com.allavan.rastherandroid.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class Graph {
	
	private static final long MILIS_IN_HOUR = 1000*60*60;
	private static final long MILIS_IN_DAY = 1000*60*60*24;
	private static final int HOURS_IN_DAY = 24;
	/**
	 * Multipliers of a power of ten, used to round Y-axis bounds to 1, 2, 5 or 10 × 10^n.
	 */
	private static final int Y_LIMIT_1 = 1;
	private static final int Y_LIMIT_2 = 2;
	private static final int Y_LIMIT_3 = 5;
	private static final int Y_LIMIT_4 = 10;
	/**
	 * Indexes into allSeries and helperSeries. They line up with colors, so below is yellow, in
	 * range is green and above is red.
	 */
	private static final int INDEX_SERIES_GOOD = 1;
	private static final int INDEX_SERIES_ABOVE = 2;
	private static final int INDEX_SERIES_BELOW = 0;
	/**
	 * Width in seconds of each visible X window.
	 */
	private static final int SECONDS_INTERVAL = 30;
	
	/**
	 * Extremes seen so far, seeded from the thresholds in start. They set the Y bounds and pause's
	 * pan limits.
	 */
	private double minReceived;
	private double maxReceived;
	/**
	 * Elapsed seconds and value of the previous sample, used to detect a band change. Both are 0
	 * before the first sample, so that sample is compared against 0.
	 */
	private double timeLast;
	private double lastReceived;
	/**
	 * Threshold strings, parsed again on every use: index 0 is the minimum and index 1 the
	 * maximum.
	 */
	private String[] thresholdValues = new String[2];
	private String[] thresholdLabels = new String[]{"Min","Max"};
	private int[] thresholdColors = new int[]{Color.YELLOW,Color.RED};
	/**
	 * View currently handed out by getChart; each renderChart call replaces it.
	 */
	private GraphicalView chart;
	private double min;
	private String title;
	private XYMultipleSeriesRenderer multipleSeriesRenderer;
	private Context context;
	private XYSeries[] allSeries;
	private double max;
	private XYSeriesRenderer[] allRenderers;
	private XYMultipleSeriesDataset multipleSeriesDataset;
	private XYSeries currentSeries;
	private XYSeries currentSeries1;
	private XYSeries currentSeries2;
	private XYSeriesRenderer currentRenderer;
	private XYSeries[] helperSeries;
	private PointStyle[] styles;
	/**
	 * Uptime in ms of the first sample. A value of 0 means no sample yet, and start restores that
	 * value.
	 */
	private double timeNow;
	private String currentMeasure;
	private int colors[];
	/**
	 * Number of the current window, counting from 1. The visible range is 30·(intervalCount−1) to
	 * 30·intervalCount seconds.
	 */
	private int intervalCount;;
	private String unit;

	public Graph(Context context, String title,String thresholdMin,String thresholdMax,String unit) {
		this.thresholdValues[0] = thresholdMin;
		this.thresholdValues[1] = thresholdMax;
		this.context = context;
		this.title = title;
		this.unit = unit;
		// start parses both thresholds, so each must be a numeric string; a non-numeric or null
		// threshold makes construction throw.
		start();
	}

	public void renderChart(){
		// Creates a new view on each call. A caller still holding an earlier view from getChart
		// keeps the old one, so it should fetch the view again after pause or start.
		chart = ChartFactory.getLineChartView(context, multipleSeriesDataset,multipleSeriesRenderer);
	}
	
	public org.achartengine.GraphicalView getChart(){
		Logger.d("chart", "getChart()");
		return chart;
	}

	//permite arrastar o gráfico horizontalmente pelos valores já recebidos
	public void pause(){
		// Lets the user drag horizontally from 0 to the end of the current window, with Y limited
		// to the extremes seen. The view is then rebuilt so these settings apply.
		multipleSeriesRenderer.setPanEnabled(true, false);
		multipleSeriesRenderer.setPanLimits(new double[] { 0, intervalCount*SECONDS_INTERVAL, minReceived, maxReceived });
		renderChart();
	}
	
	/**
	 * Resets the chart: fresh series and renderers, and timeNow set to 0 so the next addValue
	 * restarts the clock. The Y range comes from the thresholds and the X window is 0–30 s.
	 */
	public void start(){

		allSeries = new XYSeries[3];
		helperSeries = new XYSeries[3];
		allRenderers = new XYSeriesRenderer[3];
		multipleSeriesDataset = new XYMultipleSeriesDataset();
		multipleSeriesRenderer = new XYMultipleSeriesRenderer();
		timeNow = 0;
		minReceived = Double.parseDouble(thresholdValues[0]);
		maxReceived = Double.parseDouble(thresholdValues[1]);

		// Must follow the renderer's creation above, because it writes the Y bounds into it.
		adjustYLimits();

		//indica qual o intervalo do gráfico (0 até 30 segundos, etc - altera a cada 30 seg)
		intervalCount = 1;
		multipleSeriesRenderer.setApplyBackgroundColor(true);
		multipleSeriesRenderer.setBackgroundColor(Color.BLACK);
		//margens do gráfico
		multipleSeriesRenderer.setMargins(new int[] {50, 80, 20, 30});
		multipleSeriesRenderer.setZoomButtonsVisible(false);
		multipleSeriesRenderer.setZoomEnabled(false,false);

		//cor de cada valor no gráfico (nao os thresholds)
		colors = new int[]{Color.YELLOW, Color.GREEN, Color.RED};
		int auxColor[] = new int[]{Color.YELLOW, Color.GREEN, Color.RED};

		//inicializando as series dos thresholds e as respectivas configurações de cada uma 
		for (int i = 0; i < thresholdColors.length; i++) {

			// Threshold lines are added first, so they take dataset slots 0 and 1. AChartEngine
			// pairs series and renderers by position, so each addSeries needs a matching
			// addSeriesRenderer in the same order.
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			multipleSeriesRenderer.addSeriesRenderer(renderer);

			renderer.setColor(thresholdColors[i]);
			renderer.setLineWidth(3);

			XYSeries series = new XYSeries(thresholdLabels[i]);
			multipleSeriesDataset.addSeries(series);
			//adiciona limiares de -10 até 1.800.000 segundos = 500 horas
			series.add(-10,Double.parseDouble(thresholdValues[i]));
			// A flat line from x = -10 to 1,800,000 s (500 h) keeps the threshold drawn through
			// every window up to 500 hours.
			series.add(3600*500,Double.parseDouble(thresholdValues[i]));

		}

		//initialize series
		for (int i = 0; i < allSeries.length; i++) {
			// Main data series take slots 2–4, one per band in index order, each drawn with filled
			// circles in its band colour.
			String seriesTitle = "Series " + i;

			allSeries[i] = new XYSeries(seriesTitle);
			multipleSeriesDataset.addSeries(allSeries[i]);
			currentSeries = allSeries[i];

			XYSeriesRenderer renderer = new XYSeriesRenderer();
			multipleSeriesRenderer.addSeriesRenderer(renderer);

			renderer.setColor(colors[i]);
			renderer.setPointStyle(PointStyle.CIRCLE);
			renderer.setFillPoints(true);

			allRenderers[i] = renderer;

		}

		for (int i = 0; i < helperSeries.length; i++) {
			// Helper series take slots 5–7 and are drawn as plain points. addValue writes to them
			// only when the band changes.
			String seriesTitle = "Series " + i;

			helperSeries[i] = new XYSeries(seriesTitle);
			multipleSeriesDataset.addSeries(helperSeries[i]);

			XYSeriesRenderer renderer = new XYSeriesRenderer();
			multipleSeriesRenderer.addSeriesRenderer(renderer);

			renderer.setColor(auxColor[i]);
			renderer.setPointStyle(PointStyle.POINT);
			renderer.setFillPoints(true);

			currentRenderer = renderer;
		}
		
		// Titles over 28 characters get the smaller font. addValue later appends the latest value
		// and unit, which makes the title longer.
		if(title.length() > 28){
			multipleSeriesRenderer.setChartTitleTextSize(27);
		}
		else{
			multipleSeriesRenderer.setChartTitleTextSize(31);
		}

		multipleSeriesRenderer.setLabelsTextSize(25);
		multipleSeriesRenderer.setPointSize(5f);
		multipleSeriesRenderer.setPanEnabled(false, false);
		// Panning stays off while samples arrive; pause replaces these wide limits.
		multipleSeriesRenderer.setPanLimits(new double[] { 0, 99999999, 0, 99999999 });
		multipleSeriesRenderer.setChartTitle(title);
		multipleSeriesRenderer.setXAxisMin(0);
		multipleSeriesRenderer.setXAxisMax(SECONDS_INTERVAL);
		multipleSeriesRenderer.setAxesColor(Color.WHITE);
		multipleSeriesRenderer.setLabelsColor(Color.WHITE);
		multipleSeriesRenderer.setGridColor(Color.WHITE);
		multipleSeriesRenderer.setXLabels(10);
		multipleSeriesRenderer.setYLabels(10);
		multipleSeriesRenderer.setShowGrid(true);
		multipleSeriesRenderer.setShowLegend(false);
		multipleSeriesRenderer.setMarginsColor(Color.BLACK);
		multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		renderChart();
	}
	
	//ajustar para aparecer valores de 0 até 10x - (1, 2, 5, 10)
	private void adjustYLimits(){
		
		// Rounds the maximum up to 1, 2, 5 or 10 times 10^(digits−1). For example, 37 has 2
		// digits, giving auxPow 10, and the first bound above 37 is 50.
		long auxPow = (long) Math.pow(10,Integer.toString((int) maxReceived).length()- 1);

		if(maxReceived < Y_LIMIT_1*auxPow){
			multipleSeriesRenderer.setYAxisMax(Y_LIMIT_1*auxPow);
		}
		else if(maxReceived < Y_LIMIT_2*auxPow){
			multipleSeriesRenderer.setYAxisMax(Y_LIMIT_2*auxPow);
		}
		else if(maxReceived < Y_LIMIT_3*auxPow){
			multipleSeriesRenderer.setYAxisMax(Y_LIMIT_3*auxPow);
		}
		else if(maxReceived < Y_LIMIT_4*auxPow){
			multipleSeriesRenderer.setYAxisMax(Y_LIMIT_4*auxPow);
		}
		
		// The minimum uses digits−2 to allow for a minus sign: -37 gives auxPow 10 and an axis
		// minimum of -50. A non-negative single-digit minimum gives 10^-1, which truncates to 0,
		// so the axis starts at 0.
		auxPow = (long) Math.pow(10,Integer.toString((int) minReceived).length()- 2);

		if(minReceived > -Y_LIMIT_1*auxPow){
			multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_1*auxPow);
		}
		else if(minReceived > -Y_LIMIT_2*auxPow){
			multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_2*auxPow);
		}
		else if(minReceived > -Y_LIMIT_3*auxPow){
			multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_3*auxPow);
		}
		else if(minReceived > -Y_LIMIT_4*auxPow){
			multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_4*auxPow);
		}
	}
	
	/**
	 * Plots one sample at its elapsed time, updates the axes and title, then repaints. It is
	 * synchronized so that samples from different threads don't interleave their updates to the
	 * shared series.
	 */
	public synchronized void addValue(double value) {
		double timeToAdd;
		//se é a primeira vez que são lidos valores nesse gráfico, inicializar configuração de tempo
		if(timeNow == 0){
			// The first sample after start sits at x = 0 and fixes the clock origin. Later samples
			// use the seconds since then; timeNow is a double, so the division keeps fractions
			// (2500 ms gives 2.5).
			timeToAdd = 0;
			timeNow = SystemClock.uptimeMillis();
		}
		else{
			//tempo atual menos tempo inicial : tempo decorrido desde o tempo inicial
			timeToAdd = (SystemClock.uptimeMillis() - timeNow)/1000;
		}
		
		// se passaram mais de SECONDS_INTERVAL segundos do ultimo intervalo, incrementar
		if(timeToAdd > intervalCount*SECONDS_INTERVAL){
			// Once a sample passes the end of the current window, the X range slides forward one
			// window: at 31 s with intervalCount 1 it becomes 30–60 and intervalCount becomes 2.
			// It moves only one window per call, however long the gap.
			multipleSeriesRenderer.setXAxisMin(SECONDS_INTERVAL*intervalCount);
			multipleSeriesRenderer.setXAxisMax(SECONDS_INTERVAL*(intervalCount+1));
			
			intervalCount++;
		}

		long auxPow;
		
		// ajustar limites caso o valor adicionado seja 0
		if (value == 0 && maxReceived == 0 && minReceived == 0){
			// With the value and both extremes at 0 the axis would have no height, so its top is
			// set to 1.
			multipleSeriesRenderer.setYAxisMax(1);
		}
		
		if(value > maxReceived){
			// A new maximum rounds the axis top as adjustYLimits does: 730 has 3 digits, giving
			// auxPow 100, and the top becomes 1000.
			maxReceived = value;
			
			int auxLenght= Integer.toString((int) value).length();
			auxPow = (long) Math.pow(10,auxLenght-1);
			
			Logger.d("charts","value: "+value+" lenght: "+auxLenght+" potencia: "+auxPow);
			
			if(value < Y_LIMIT_1*auxPow){
				multipleSeriesRenderer.setYAxisMax(Y_LIMIT_1*auxPow);
			}
			else if(value < Y_LIMIT_2*auxPow){
				multipleSeriesRenderer.setYAxisMax(Y_LIMIT_2*auxPow);
			}
			else if(value < Y_LIMIT_3*auxPow){
				multipleSeriesRenderer.setYAxisMax(Y_LIMIT_3*auxPow);
			}
			else if(value < Y_LIMIT_4*auxPow){
				multipleSeriesRenderer.setYAxisMax(Y_LIMIT_4*auxPow);
			}

		}
		if(value < minReceived){
			// A new minimum is floored before its digits are counted. For example, -0.5 becomes
			// "-1" with length 2, giving auxPow 1, and the axis bottom becomes -1.
			minReceived = value;
			
			int auxLenght= Integer.toString((int) Math.floor(value)).length();
			//menos 2 ao invés de menos 1 porque o sinal negativo conta no comprimento
			auxPow = (long) Math.pow(10,auxLenght-2);
			
			Logger.d("charts","value: "+value+" lenght: "+auxLenght+" potencia: "+auxPow);

			if(value > -Y_LIMIT_1*auxPow){
				multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_1*auxPow);
			}
			else if(value > -Y_LIMIT_2*auxPow){
				multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_2*auxPow);
			}
			else if(value > -Y_LIMIT_3*auxPow){
				multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_3*auxPow);
			}
			else if(value > -Y_LIMIT_4*auxPow){
				multipleSeriesRenderer.setYAxisMin(-Y_LIMIT_4*auxPow);
			}

		}
		
		// Picks the band: above the maximum, below the minimum, or within both inclusive. Later,
		// currentSeries gets the value and the other two get Double.MAX_VALUE at the same x, which
		// puts their points far above the view so those lines leave the chart rather than joining
		// their in-band points.
		if(value > Double.parseDouble(thresholdValues[1])){
			
			// SE O ÚLTIMO VALOR NÃO ESTAVA ACIMA E O ATUAL É ACIMA, ADICIONAR À SÉRIE ESPECIAL APENAS PARA MANTER A COR DO PONTO
			if(lastReceived <= Double.parseDouble(thresholdValues[1])){
				// On entering this band, the helper series gets the previous point and this one,
				// drawing the joining segment in this band's colour. It then gets a MAX_VALUE
				// point one second later, so the next such segment is not joined to this one.
				helperSeries[INDEX_SERIES_ABOVE].add(timeLast, lastReceived);
				helperSeries[INDEX_SERIES_ABOVE].add(timeToAdd, value);
				helperSeries[INDEX_SERIES_ABOVE].add(1+timeToAdd,Double.MAX_VALUE);
			}
			currentSeries = allSeries[INDEX_SERIES_ABOVE];
			currentSeries1 = allSeries[INDEX_SERIES_GOOD];
			currentSeries2 = allSeries[INDEX_SERIES_BELOW];
		}
		else if(value < Double.parseDouble(thresholdValues[0])){
			
			// SE O ÚLTIMO VALOR NÃO ESTAVA ABAIXO E O ATUAL É ABAIXO, ADICIONAR À SÉRIE ESPECIAL APENAS PARA MANTER A COR DO PONTO
			if(lastReceived >= Double.parseDouble(thresholdValues[0])){
				// Same transition handling, for entering the below band.
				helperSeries[INDEX_SERIES_BELOW].add(timeLast, lastReceived);
				helperSeries[INDEX_SERIES_BELOW].add(timeToAdd, value);
				helperSeries[INDEX_SERIES_BELOW].add(1+timeToAdd,Double.MAX_VALUE);
			}
			currentSeries = allSeries[INDEX_SERIES_BELOW];
			currentSeries1 = allSeries[INDEX_SERIES_ABOVE];
			currentSeries2 = allSeries[INDEX_SERIES_GOOD];
		}
		else{
			// SE O ÚLTIMO VALOR ESTAVA RUIM E O ATUAL É BOM, ADICIONAR À SÉRIE ESPECIAL APENAS PARA MANTER A COR DO PONTO
			if(lastReceived > Double.parseDouble(thresholdValues[1]) || lastReceived < Double.parseDouble(thresholdValues[0])){
				// Same transition handling, for returning within range from either side.
				helperSeries[INDEX_SERIES_GOOD].add(timeLast, lastReceived);
				helperSeries[INDEX_SERIES_GOOD].add(timeToAdd, value);
				helperSeries[INDEX_SERIES_GOOD].add(1+timeToAdd,Double.MAX_VALUE);
			}
			currentSeries = allSeries[INDEX_SERIES_GOOD];
			currentSeries1 = allSeries[INDEX_SERIES_BELOW];
			currentSeries2 = allSeries[INDEX_SERIES_ABOVE];
		}

		// Stored only after the band test, because that test compares against the previous sample.
		lastReceived = value;
		timeLast = timeToAdd;

		currentSeries.add(timeToAdd, value);
		currentSeries1.add(timeToAdd,Double.MAX_VALUE);
		currentSeries2.add(timeToAdd,Double.MAX_VALUE);
		
		// The title shows the latest raw value followed by the unit in parentheses.
		multipleSeriesRenderer.setChartTitle(title+" ("+value+" "+unit+")");

		Logger.d("chart","Add - valor: "+value+" aos: "+timeToAdd);

		if (chart != null) {
			chart.repaint();
		}

	}

}
