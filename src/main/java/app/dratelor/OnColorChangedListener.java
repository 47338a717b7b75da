/*
 * Callback that receives a color as three float components: r, g and b.
 */
package app.dratelor;

public interface OnColorChangedListener {
		      
		      void onColorChanged(float r, float g, float b);
}
