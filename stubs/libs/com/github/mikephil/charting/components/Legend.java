// Stand-in for MPAndroidChart's Legend: a row of colour keys under the chart, drawn when enabled.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
