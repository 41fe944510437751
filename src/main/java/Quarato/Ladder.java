/*
 * One ladder that grows upward one cell per call to up, starting from a cell position. Each call
 * writes a ladder tile into the field and stops on the first non-empty cell or after row 0.
 */
package Quarato;

class Ladder {

    boolean active;//稼動フラグ
    int x,y;//座標

    private Field field;//フィールドクラスの参照

    Ladder(Field field) {
        this.field = field;
        clear();
    }

    //初期化
    void clear() {
        active = false;
        x = y = 0;
    }

    //ハシゴ移動処理
    void up() {
        if (active == false) return;
        if (field.isMapChipScroll() == true) {//マップチップスクロール中か？
            // When the field has just scrolled, the head moves down one row to follow the cells it
            // was climbing.
            y++;
        }
        int n = field.getFieldCell(x,y);
        // Any non-empty cell, including another ladder, a coin or a box, ends the ladder without
        // overwriting it.
        if (n != Field.TYPE_NONE) {
            active = false;//他のマップチップにあたったら消去
        } else {
            field.setCell(x,y,Field.TYPE_LADDER);//設置
        }
        if (y > 0) {
            y--;//次の段へ
        } else {
            active = false;
        }
    }
}
