/*
 * Ranking screen that draws a block frame on the field and lists names and scores from the
 * MIDlet's rank data. start builds the frame and starts a thread running run. Each pass of run
 * reads input twice, draws and then pads the pass to MILLIS_PER_TICK. stop nulls the thread so the
 * loop ends. FIRE or the back command returns to the title.
 */
package Quarato;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public class RankingCanvas extends GameCanvas implements Scene,Runnable,CommandListener {

    private final int windowx;//ウィンドウのX座標
    private final int windowy;//ウィンドウのY座標
    private QuaratoMIDlet midlet;//MIDlet参照変数
    private Thread thread;//ゲームスレッド
    private Graphics graphics;//Graphicsクラス(グラフィック描画用)
    private LayerManager layermgr;//LayerManager(フィールド描画用)
    private Field field;//フィールドクラスの参照
    private Command cmdQuit;    //タイトルへ戻るコマンド
    private int KeyState;      //キー情報を取り込む
    private boolean KeyTriger; //トリガー入力

    public RankingCanvas(QuaratoMIDlet midlet) {
        super(true);//キー押しっぱなしを取得
        this.midlet = midlet;
        setFullScreenMode(false);
        graphics = this.getGraphics();
        layermgr = new LayerManager();
        field = new Field();
        cmdQuit = new Command("ﾀｲﾄﾙ",Command.BACK,1);
        setCommandListener(this);
        layermgr.append(field);
        // This centres the 240-px-wide field horizontally.
        windowx = (this.getWidth()  - Field.TILED_WIDTH * Field.TILED_COLUMN) / 2;
        // This centres a window 288 px high; a 320-px screen gives windowy 16.
        windowy = (this.getHeight() - 288) / 2;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            // The loop ends once stop or a later start replaces thread.
            while ( currentThread == thread ) {
                long startTime = System.currentTimeMillis();
                tick();
                // Input is read twice per drawn frame. While FIRE is held, getKey clears the bit
                // on the second read, so one press acts once.
                tick();
                if (this.isShown()) {
                    draw();
                    flushGraphics();
                }
                long  timeTaken = System.currentTimeMillis() - startTime;
                if (timeTaken < Scene.MILLIS_PER_TICK) {
                    synchronized (this) {
                        // wait must run while holding this object's lock. For example, a pass that
                        // took 20 ms waits 50 ms.
                        wait(Scene.MILLIS_PER_TICK - timeTaken);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {}
    }

    //ゲーム開始,再開
    public synchronized void start() {
        init();
        // A new thread is created on each start, and any older loop exits when it sees thread no
        // longer matches it.
        thread = new Thread(this);
        thread.start();
    }

    //ゲーム終了
    public synchronized void stop() {
        thread = null;
    }

    //初期化
    private void init() {
        // The Command is made once, so a start that adds it again changes nothing.
        this.addCommand(cmdQuit);//タイトルへ戻る
        field.init();
        field.setRanking();
    }

    //キー入力処理
    private void getKey() {
        KeyState = this.getKeyStates();
        // FIRE counts only on the first frame it is down. While it is held the bit is masked off,
        // and releasing it re-arms the trigger.
        if ((KeyState & GameCanvas.FIRE_PRESSED) != 0) {
            if (KeyTriger) {
                KeyState &= ~GameCanvas.FIRE_PRESSED;
            } else {
                KeyTriger = true;
            }
        } else {
            KeyTriger = false;//押しっぱなし不許可
        }
    }

    //ゲームループ処理
    private void tick() {
        getKey();//キー入力処理
        if ((KeyState & GameCanvas.FIRE_PRESSED) != 0) {//タイトルに戻る
            // The loop keeps running after the scene switch until stop is called.
            midlet.sceneTitle();
        }
    }

    //描画処理
    private void draw() {
        graphics.setColor(0,0,0);
        graphics.fillRect(0,0,this.getWidth(),this.getHeight());
        // This field is never ticked, so its offset stays 0 and it is drawn one tile row up.
        int offset = field.getOffset() - Field.TILED_HEIGHT;//フィールド背景
        field.setPosition(0,offset);
        layermgr.paint(graphics,windowx,windowy);
        printTitle();
        printRanking();//ランキング表示
    }

     //TOP 5 RANKING表示
    private void printTitle() {
        graphics.setColor(255,255,255);
        Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
        graphics.setFont(font);
        String s = "TOP 5 RANKING";
        graphics.drawString(s,this.getWidth()/2,windowy + 23,Graphics.TOP | Graphics.HCENTER);
    }

    //ランキング表示
    private void printRanking() {
        graphics.setColor(255,255,255);
        Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
        graphics.setFont(font);
        // Entries are 40 px apart starting at windowy + 60, with the name left-aligned and the
        // score right-aligned at windowx + 200. For example, entry 3 sits at windowy + 140.
        for (int i=0; i<midlet.getRankData().length; i++) {
            String s = (i + 1) + "  " + midlet.getRankData()[i].name;//名前
            graphics.drawString(s,windowx + 40,windowy + 60 + 40 * i,Graphics.TOP | Graphics.LEFT);
            s = "" + midlet.getRankData()[i].score;//得点
            graphics.drawString(s,windowx + 200,windowy + 60 + 40 * i,Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    //コマンドアクション
    public void commandAction(Command c,Displayable s) {
        if (c == cmdQuit) midlet.sceneTitle();
    }

}
