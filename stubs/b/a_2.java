// Stand-in for the 2D engine's base activity, which Game extends.
package b;

public class a_2 extends android.app.Activity {
}
