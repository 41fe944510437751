/*
 * Tiled playfield of 15x20 cells, each 16 px, holding block, ladder, coin and box tiles. Every
 * scrollSpeed ticks, tick adds 2 or more pixels to offSet. Once offSet passes a tile height,
 * scroll shifts all rows down, builds a new top row with a random platform and items, and sets the
 * scroll flag for that tick. Effect and Ladder read that flag to follow the shift. The title and
 * ranking screens reuse the grid through setTitle and setRanking.
 */
package Quarato;

import javax.microedition.lcdui.game.TiledLayer;

class Field extends TiledLayer  {

    static final int TYPE_NONE = 0;       //何もなし
    static final int TYPE_BLOCK = 1;      //ブロック
    static final int TYPE_LADDER = 12;    //ハシゴアニメセル
    /**
     * In a TiledLayer a negative index is an animated tile, and the single createAnimatedTile call
     * makes index -1. Coins therefore cycle through the frames in animation.
     */
    static final int TYPE_COIN = -1;      //コインを表すセル
    static final int TYPE_BOX = 16;       //箱を表すセル

    private static final int BLOCK_MAX = 10;//ブロックパターンMax(10)

    static final int TILED_COLUMN = 15;//TILED横数(15)
    static final int TILED_ROWS   = 20;//TILED縦数(20)

    static final int TILED_WIDTH   = 16;//TILED1枚の横サイズ(ピクセル)
    static final int TILED_HEIGHT  = 16;//TILED1枚の高さサイズ(ピクセル)

    static int QUARATO_POSX = 7;//Upmanの初期X座標
    static int QUARATO_POSY = 8;//Upmanの初期Y座標

    /**
     * Each frame is held for two ticks, so the whole cycle takes eight ticks.
     */
    private static int[] animation = {13,14,15,14};//フィールドのアニメーション

    /**
     * Row 9, the row right below Quarato's start row 8.
     */
    private static int FIELD_BOTTOM = QUARATO_POSY + 1;//フィールド底面ブロック座標
    /**
     * The speed is a tick divisor, so smaller values scroll more often. upSpeed stops lowering it
     * at 2.
     */
    private static int BEGIN_SPEED = 5; //スクロールスピード5が一番遅い

    private boolean blnScroll;    //フィールドスクロールフラグ
    private boolean blnCoinLost;  //コインがある状態でスクロールしたフラグ

    private int tickCount;    //動きカウント
    private int scrollSpeed;  //スクロールスピード
    private int offSet;       //オフセット
    private int nowFloor;     //今の階層
    /**
     * init does not reset this counter, so coin spacing carries over from the previous game.
     */
    private int CoinCount;    //コインカウンタ

    Field() {
        super(TILED_COLUMN,TILED_ROWS,QuaratoMIDlet.createImage("/field.png"),TILED_WIDTH,TILED_HEIGHT);
        this.createAnimatedTile(animation[0]);//アニメタイル生成
    }

    void init() {
        // The layer starts one tile row up, and the screens also draw it at offset minus 16.
        this.setPosition(0,-TILED_HEIGHT);
        tickCount  = 0;
        scrollSpeed = BEGIN_SPEED;
        offSet  = 0;
        nowFloor = 0;
        clear();
        // nowFloor was just set to 0, so this baseline uses tile TYPE_BLOCK.
        for (int i=0; i<TILED_COLUMN; i++) {//ベースライン作成
            // The block tile index grows with the floor, so each floor draws its own block tile;
            // floors past BLOCK_MAX keep the last one.
            this.setCell(i,FIELD_BOTTOM,TYPE_BLOCK + nowFloor);
        }
    }

    //クリア
    void clear() {
        for (int i=0; i<TILED_ROWS; i++) {
            for (int j=0; j<TILED_COLUMN; j++) {
                this.setCell(j,i,TYPE_NONE);
            }
        }
    }

    //スクロールスピードを上げる
    void upSpeed() {
        // The floor count rises on every call, even after the speed has reached its limit.
        if (scrollSpeed > 2) scrollSpeed--;
        nowFloor++;
    }

    //階層位置を取得
    int getFloorPosition() {
        return nowFloor;
    }

    //Cellの状態を調べる
    int checkCollision(int x,int y) {//AT:Cell座標
        return this.getCell(x,y);
    }

    //オフセット取得
    int getOffset() {
        return offSet;
    }

    void tick() {

        // Example: tickCount 5 gives tickState 2, so the coin tile shows frame animation[2], which
        // is 15.
        int tickState = tickCount>>1;
        int tile = tickState%animation.length;
        this.setAnimatedTile(-1,animation[tile]);

        blnScroll = false;
        // This is true once every scrollSpeed ticks; at speed 5 it fires on ticks 1, 6, 11 and so
        // on.
        if ((tickCount % scrollSpeed) == 1) {//2--5
            if (scroll() == true) blnScroll = true;//フィールドスクロールフラグセット
        }
        tickCount++;
    }

    void setTitle() {
        // Each of the 11 rows has 15 entries. A 1 becomes a block tile and a 0 an empty cell,
        // drawn from row 2 to row 12.
        int[][] titleMap = { 
            {0,0,0,1,0,0,1,0,0,1,1,1,0,0,0},
            {0,0,0,1,0,0,1,0,0,1,0,0,1,0,0},
            {0,0,0,1,0,0,1,0,0,1,1,1,0,0,0},
            {0,0,0,1,0,0,1,0,0,1,0,0,0,0,0},
            {0,0,0,0,1,1,0,0,0,1,0,0,0,0,0},
            {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0},
            {1,0,0,0,1,0,0,1,1,0,0,1,0,0,1},
            {1,1,0,1,1,0,1,0,0,1,0,1,1,0,1},
            {1,0,1,0,1,0,1,1,1,1,0,1,0,1,1},
            {1,0,1,0,1,0,1,0,0,1,0,1,0,1,1},
            {1,0,0,0,1,0,1,0,0,1,0,1,0,0,1},
        };
        clear();//クリア
        for (int i=0; i<titleMap.length; i++) {
            for (int j=0; j<titleMap[0].length; j++) {
                this.setCell(j,i + 2,titleMap[i][j]);
            }
        }
    }

    //ランキングタイトルの枠
    void setRanking() {
        clear();
        for (int i=0; i<2; i++) {
            for (int j=0; j<TILED_COLUMN; j++) {
                // With i at 0 and then 1, these two lines draw horizontal block rows at rows 1, 17
                // and 18.
                this.setCell(j,1 + i * 17,TYPE_BLOCK);//横ライン
                this.setCell(j,1 + i * 16,TYPE_BLOCK);//横ライン
            }
        }
        for (int i=0; i<TILED_ROWS; i++) {
            for (int j=0; j<2; j++) {
                // This draws the vertical borders in columns 0 and 14 across all 20 rows.
                this.setCell(j * 14,i,TYPE_BLOCK);//縦ライン
            }
        }
    }

    //Upmanの初期X位置を返す
    int getQuaratoStartX() {
        // Cell 7 times 16 gives pixel x 112.
        return QUARATO_POSX * TILED_WIDTH;
    }

    //Upmanの初期Y位置を返す
    int getQuaratoStartY() {
        // Cell 8 times 16 gives pixel y 128.
        return QUARATO_POSY * TILED_HEIGHT;
    }

    //セルを調べる(ブロック各種はTYPE_BLOCKにまとめる)
    int getFieldCell(int x,int y) {
        int col = this.getCell(x,y);
        // Floor block tiles run from 1 to 11, the same range createFieldLine writes, so for
        // example tile 4 reads as TYPE_BLOCK. Ladder, box and coin values pass through unchanged.
        if (col >= TYPE_BLOCK && col <= TYPE_BLOCK + BLOCK_MAX) col = TYPE_BLOCK;
        return col;
    }

    //フィールドスクロールフラグ
    boolean isMapChipScroll() {
        return blnScroll;
    }

    boolean isCoinLost() {
        return blnCoinLost;
    }

    //Boxを取得
    void getBox(int x,int y) {
        this.setCell(x,y,TYPE_NONE);
    }

    //コインを取得
    void getCoin(int x,int y) {
        this.setCell(x,y,TYPE_NONE);
    }

    //スクロール処理
    private boolean scroll() {

        boolean result = false;

        // The offset grows by 2 plus random(2) pixels each time scroll runs.
        int val = 2 + QuaratoMIDlet.random(2);
        offSet += val;

        // Only the remainder carries over. For example, 15 + 3 gives 18, the rows shift once and
        // offSet becomes 2.
        if (offSet > TILED_HEIGHT) {
            // The bottom row is checked before the shift pushes it off the grid, so a coin still
            // there counts as lost.
            if (findUnderLine() == true) {//コインがあった時のフラグセット
                blnCoinLost = true;
            } else {
                blnCoinLost = false;
            }
            createFieldLine();//新しい列を生成
            setItem();//アイテムセット
            offSet -= TILED_HEIGHT;
            result = true;
        }
        return result;
    }

    //下ラインにコインがあるかを調べる
    private boolean findUnderLine() {
        for (int i=0; i<TILED_COLUMN; i++) {
            int col = this.getCell(i,TILED_ROWS-1);
            if (col == TYPE_COIN) return true;
        }
        return false;
    }

    //新しい列を生成
    private void createFieldLine() {
        // Copying runs from the bottom up so that each row reads its upper neighbour before that
        // row is overwritten. The old row 19 is dropped.
        for (int i=TILED_ROWS-1; i>0; i--) {
            for (int j=0; j<TILED_COLUMN; j++) {
                int col = this.getCell(j,i-1);
                this.setCell(j,i,col);
            }
        }
        for (int i=0; i<TILED_COLUMN; i++) {
            this.setCell(i,0,TYPE_NONE);//クリア
        }

        // A platform is added only when random(4) is above 1; otherwise the new row stays empty.
        if (QuaratoMIDlet.random(4) > 1) {
            int len = 3 + QuaratoMIDlet.random(5);
            int x = QuaratoMIDlet.random(TILED_COLUMN-3);
            for (int i=x; i<x+len; i++) {
                // Cells past column 14 are skipped, so a platform near the right edge is cut
                // short. For example, x 12 with len 5 fills only columns 12 to 14.
                if (i < TILED_COLUMN) {
                    this.setCell(i,0,TYPE_BLOCK + Math.min(nowFloor,BLOCK_MAX));
                }
            }
         }
     }

    //コイン、箱、を設置
    private void setItem() {
        //こちらは箱
        for (int i=0; i<2; i++) {//loop
            int x = QuaratoMIDlet.random(TILED_COLUMN);
            // A box goes only on an empty top-row cell that sits directly above a block in row 1.
            if (getFieldCell(x,1) == TYPE_BLOCK && getFieldCell(x,0) == TYPE_NONE) {
                this.setCell(x,0,TYPE_BOX);
            }
        }
        //こちらはコイン
        CoinCount++;
        // On every seventh new row one coin is tried. The counter resets even if the chosen cell
        // is taken, so that coin is skipped.
        if (CoinCount > 6) {//コイン出現カウンタ
            int x = QuaratoMIDlet.random(TILED_COLUMN);
            if (getFieldCell(x,0) == TYPE_NONE) {
                this.setCell(x,0,TYPE_COIN);
            }
            CoinCount = 0;
        }
    }

}
