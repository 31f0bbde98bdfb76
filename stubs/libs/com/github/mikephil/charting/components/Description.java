// Stand-in for MPAndroidChart's Description: the charts here show no description text, so only its enabled flag is kept.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
