/*
 * Lifecycle shared by every screen: start begins the screen and stop ends it. MILLIS_PER_TICK is
 * the 70 ms minimum length of one pass of the canvas loops.
 */
package Quarato;

public interface Scene {
    
    public static final int MILLIS_PER_TICK = 70;//サブルーチン停止時間
    
    public void start();
    
    public void stop();
}
