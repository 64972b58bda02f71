// Stand-in for MPAndroidChart (com.github.mikephil.charting): the type of LineChart.setDescription,
// written from the app's calls. The app only passes null (no description), so it has no members.
package com.github.mikephil.charting.components;

public class Description {
}
