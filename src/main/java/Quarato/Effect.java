/*
 * Short-lived effect sprite: setEffect places it and picks a starting velocity for its type, then
 * each tick moves it, plays the frame sequence for its type and clears itself at a set tick count.
 * When the field has just scrolled, tick also pushes the effect down one tile row so it stays on
 * the same cell. Calling clear makes the effect inactive and hidden, and EffectManager then counts
 * it as a free slot.
 */
package Quarato;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class Effect extends Sprite {

    static final int NONE    = 0;//エフェクトなし
    static final int LIGHT   = 1;//キラキラ
    static final int SMOKE   = 2;//煙
    static final int GETBOX  = 3;//箱取得時
    static final int GETCOIN = 4;//コイン取得時

    static final int WIDTH  = 16;//エフェクトの横幅(ピクセル)
    static final int HEIGHT = 16;//エフェクトの高さ

    //アニメーション番号ごとのアニメーションフレーム
    static final int[][] animations = {
        {0},                                        //エフェクトなし
        {1,2,3,4,5,6,7},                            //LIGHT:キラキラ
        {8,8,9,9,9,10,10},                          //SMOKE:煙
        {1,2,3,4,5,6,7},                            //GETBOX:箱取得時
        {1,2,3,4,5,6,7},                            //GETCOIN:コイン取得時
        {11},                                       //取得後の表示
        {12},                                       //取得後の表示
        {13},                                       //取得後の表示
        {14},                                       //取得後の表示
        {15},                                       //取得後の表示
    };

    boolean active;//稼動フラグ
    int type;//エフェクトタイプ
    private int animeNo;//アニメーション番号
    private Field field;//フィールドクラスの参照
    /**
     * For SMOKE this is the Sprite transform, and for GETCOIN it is the offset added to type to
     * pick the after-pickup animation row.
     */
    private int work;
    
    private int px,py;//エフェクト座標
    private int xv,yv;//エフェクト座標増分
    private int animeCount;//アニメーションカウンタ

    Effect(Field field,Image image) {
        // The effect image is cut into 16x16 frames, and each number in animations is a frame
        // index into it.
        super(image,WIDTH,HEIGHT);
        this.field = field;
        clear();
    }

    //初期化
    void clear() {
        active = false;
        animeCount = 0;
        animeNo = 0;
        type = NONE;
        px = py = xv = yv = 0;
        this.setVisible(false);
    }

    //セットする
    //AT:エフェクト座標
    //type:エフェクトタイプ
    void setEffect(int dx,int dy,int type,int work) {
        // Clearing first resets the counter and velocities left over from the slot's previous use.
        clear();
        this.type  = type;
        active = true;
        this.work = work;
        animeNo = type;//アニメーション番号初期値セット
        px = dx;//エフェクトx座標初期化
        py = dy;//エフェクトy座標初期化
        switch(type) {
            case LIGHT:          //LIGHT:キラキラ
                this.setTransform(Sprite.TRANS_NONE);
                // This maps a 0 or 1 from random(2) to -1 or +1, choosing a left or right drift.
                int n = QuaratoMIDlet.random(2) * 2 - 1;
                xv = QuaratoMIDlet.random(4) * n;
                yv = -QuaratoMIDlet.random(10);
                break;
            case SMOKE:          //SMOKE:煙
                // The transform passed in also sets the drift: TRANS_NONE drifts left and any
                // other transform drifts right.
                this.setTransform(this.work);
                if (work == Sprite.TRANS_NONE) {
                    xv = -1;
                } else {
                    xv =  1;
                }
                yv = 0;
                break;
            case GETBOX:         //プレイヤーがブロックを取得した時
                this.setTransform(Sprite.TRANS_NONE);
                yv = -12;
                xv = 0;
                break;
            case GETCOIN:        //プレイヤーがコインを取得した時
                this.setTransform(Sprite.TRANS_NONE);
                yv = -10;
                xv = 0;
                break;
        }
        this.setVisible(true);
        this.setPosition(px,py);
    }

    void tick() {
        
        // The field has just shifted its cells down by one row, so the effect moves 16 px down to
        // stay over the same cell.
        if (field.isMapChipScroll() == true) {//マップチップスクロール中か？
            py += Field.TILED_HEIGHT;
        }
        
        switch(type) {
            case LIGHT:           //LIGHT:キラキラ
                // Adding to yv each tick acts as gravity, so a sparkle launched upward slows,
                // stops and then falls.
                yv++;
                // Each frame shows for two ticks, so seven frames take 14 ticks and the effect
                // ends after one pass. After clear, the rest of tick still runs on the zeroed
                // values, but the sprite stays hidden and inactive.
                if (animeCount == 14) clear();
                break;
            case SMOKE:           //SMOKE:煙
                if (animeCount == 14) clear();
                break;
            case GETBOX:          //プレイヤーがブロックを取得した時
                yv++;
                if (animeCount == 14) clear();
                break;
            case GETCOIN://プレイヤーがコインを取得した時
                // For ticks 0 to 13 the coin arcs under gravity (yv goes -9, -8 … +4). For ticks
                // 14 to 39 it switches to row type + work and rises 1 px per tick. At tick 40 it
                // clears.
                if (animeCount < 14) {
                    yv++;
                } else if (animeCount < 40) {
                    animeNo = type + work;
                    yv = -1;
                } else {
                    clear();
                }
                break;
        }
        px += xv;
        py += yv;
        this.setPosition(px,py);
        animation();//アニメーション
        animeCount++;
    }

    //アニメーション
    private void animation() {
        int[] anime = animations[animeNo];
        // animeCount >> 1 holds each frame for two ticks. For example, SMOKE at animeCount 5 gives
        // index 2 and frame 9.
        this.setFrame(anime[(animeCount>>1) % anime.length]);
    }

}
