/*
 * Fixed pool of 20 effect sprites that all share one loaded image. Callers ask getFreeEffect for a
 * slot index, then start it with setEffect. tick advances only the active effects, and init clears
 * every slot.
 */
package Quarato;

import javax.microedition.lcdui.Image;

class EffectManager {

    static final int MAX = 20;//最大エフェクト数
    private Effect[] effect = new Effect[MAX];//エフェクト配列
    private Image image;//エフェクト画像

    //コンストラクタ
    EffectManager(Field field) {
        // One image is loaded and passed to every Effect, so the pool holds only one copy.
        image = QuaratoMIDlet.createImage("/effect.png");
        for (int i=0; i<effect.length; i++) {
        effect[i] = new Effect(field,image);//エフェクトオブジェクト生成
        }
        init();//初期化
    }

    //初期化
    void init() {
        for (int i=0; i<effect.length; i++) {//エフェクトの数だけループ
            effect[i].clear();//エフェクト初期化
        }
    }

    //エフェクト配列を返す
    Effect getEffect(int no) {//AT:エフェクト配列番号
        // An index outside 0 to 19 returns null, so callers must check it.
        if (no < 0 || no >= effect.length) return null;
        return effect[no];
    }

    //空きエフェクトを探す
    int getFreeEffect() {
        for (int i=0; i<effect.length; i++) {//エフェクトの数だけループ
            if (effect[i].active == false) return i;//エフェクト配列を返す
        }
        // When every slot is busy this still returns 0, so a new effect restarts slot 0 and the
        // effect running there is lost.
        return 0;
    }

    //エフェクトをセットする
    void setEffect(int no,int dx,int dy,int type,int direction) {
        //no:エフェクト配列番号
        //dx:x座標
        //dy:y座標
        //type:エフェクトタイプ
        if (no < 0 || no >= effect.length) return;//範囲チェック
        effect[no].setEffect(dx,dy,type,direction);
    }

    //オフセットをセット
    void setOffset(int x,int y) {//AT:(オフセット分の)座標
        for (int i=0; i<effect.length; i++) {//エフェクトの数だけループ
            if (effect[i].active == true) {//稼動中か？
                // This moves only the sprite position. The Effect's own px and py stay unchanged,
                // so its next tick sets the position back from them.
                effect[i].setPosition(effect[i].getX() + x,effect[i].getY() + y);
            }
        }
    }

    void tick()
    {
        for (int i=0; i<effect.length; i++) {//エフェクトの数だけループ
            if (effect[i].active) {
                effect[i].tick();//各エフェクトの移動処理
            }
        }
    }
}
