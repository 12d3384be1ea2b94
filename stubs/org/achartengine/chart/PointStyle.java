// Stand-in for the achartengine chart library (org.achartengine), which no package registry serves:
// the point styles that ChartActivity asks for.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
