// Stand-in for the MapLibre Android SDK, written for this project (not MapLibre's code).
// Plain Java state with no rendering, so the app can run under Robolectric on the JVM.
package org.maplibre.android.style.expressions;

/**
 * An expression tree kept as data (operator and arguments); it is never evaluated.
 * toString gives its JSON form, e.g. ["get", "color"].
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression literal(String value) {
        return new Expression("literal", value);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        Object[] args = new Object[2 + 2 * stops.length];
        args[0] = input;
        args[1] = defaultOutput;
        for (int i = 0; i < stops.length; i++) {
            args[2 + 2 * i] = stops[i].value;
            args[3 + 2 * i] = stops[i].output;
        }
        return new Expression("step", args);
    }

    @Override
    public String toString() {
        if (operator.equals("literal")) return json(arguments[0]);
        StringBuilder sb = new StringBuilder("[").append(json(operator));
        for (Object a : arguments) sb.append(", ").append(json(a));
        return sb.append("]").toString();
    }

    private static String json(Object o) {
        if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(o);
    }

    /** One input/output pair of a step expression. */
    public static class Stop {
        private final Object value;
        private final Object output;

        Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }
}
