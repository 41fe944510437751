/*
 * Pool of up to four growing ladders. setLadder claims the first inactive ladder. tick grows each
 * active ladder one cell and puts a sparkle effect at its head.
 */
package Quarato;

class LadderManager {
    
    private static final int MAX = 4;//最大同時ハシゴ数
    private final EffectManager eftmgr;
    private Ladder[] ladders = new Ladder[MAX];

    LadderManager(Field field,EffectManager eftmgr) {
        for (int i=0; i<ladders.length; i++) {
            ladders[i] = new Ladder(field);//生成
        }
        this.eftmgr = eftmgr;
        clear();
    }
    
    //初期化
    void clear() {
        for (int i=0; i<ladders.length; i++) {
            ladders[i].clear();//ladderクリア
        }
    }
    
    //Ladderをセット
    void setLadder(int x,int y) {
        for (int i=0; i<ladders.length; i++) {
            // When all four are active the request is dropped without notice.
            if (ladders[i].active == false) {
                ladders[i].active = true;
                ladders[i].x = x;
                ladders[i].y = y;
                break;
            }
        }
    }
    
    //はしご処理
    void tick() {
        for (int i=0; i<ladders.length; i++) {
            if (ladders[i].active) {
                ladders[i].up();
                // A sparkle is also spawned on the tick the ladder stops, because active was
                // checked before up ran.
                int eftno = eftmgr.getFreeEffect();
                // Cell coordinates are turned into pixels. After up, y already points one cell
                // above the tile just placed, so the sparkle appears there.
                eftmgr.setEffect(eftno,ladders[i].x * Field.TILED_WIDTH,ladders[i].y * Field.TILED_HEIGHT,Effect.LIGHT,0);
            }
        }
    }
}
