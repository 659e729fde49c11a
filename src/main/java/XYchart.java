import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Line chart over time. GASES plots C2H4, CO2 and O2; STANDARD holds one series per device, its
 * first one named after the title. Points come from device threads and are added on the Swing thread.
 */
public class XYchart extends ChartPanel {
	public enum CHART_TYPE {
		GASES, STANDARD
	}

	static final int MAX_POINTS = 1000;
	XYSeriesCollection dataset;

	public XYchart(CHART_TYPE type, String title) {
		// The field takes the same collection the plot draws, so series added to it are shown.
		super(ChartFactory.createTimeSeriesChart(title, "Time", null, new XYSeriesCollection()));
		dataset = (XYSeriesCollection) getChart().getXYPlot().getDataset();
		if (type == CHART_TYPE.GASES) {
			addNewSeries("C2H4");
			addNewSeries("CO2");
			addNewSeries("O2");
		} else {
			addNewSeries(title);
		}
	}

	public void addNewSeries(String name) {
		// An existing name is skipped, so a series is never duplicated.
		if (dataset.getSeriesIndex(name) < 0) {
			XYSeries series = new XYSeries(name);
			// Keeps the newest 1000 points; adding the 1001st drops the oldest.
			series.setMaximumItemCount(MAX_POINTS);
			dataset.addSeries(series);
		}
	}

	/** Adds value i to series i. */
	public void appendDataset(final float[] values) {
		// The time is taken on the calling thread, so a point keeps its arrival moment despite the
		// Swing queue delay.
		final long now = System.currentTimeMillis();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Values beyond the series count are dropped. Fewer values leave the later series
				// without a point.
				for (int i = 0; i < values.length && i < dataset.getSeriesCount(); i++) {
					dataset.getSeries(i).add(now, values[i]);
				}
			}
		});
	}

	/** Adds the first value to the named series, which is made if it is new. */
	public void appendDataset(final float[] values, final String name) {
		final long now = System.currentTimeMillis();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				addNewSeries(name);
				// values needs at least one element; only values[0] is used.
				dataset.getSeries(dataset.getSeriesIndex(name)).add(now, values[0]);
			}
		});
	}

	/**
	 * This runs on the calling thread, unlike the appends. An unknown name is ignored.
	 */
	public void ClearDataset(String name) {
		int index = dataset.getSeriesIndex(name);
		if (index >= 0) {
			dataset.getSeries(index).clear();
		}
	}
}
