/*
 * Title screen showing a block pattern on the field, a blinking prompt and a fixed credit line.
 * start sets up the field and starts a thread running run. Each pass of run reads input twice,
 * draws and pads the pass to MILLIS_PER_TICK. FIRE starts the game, and the two commands open the
 * ranking or quit; stop ends the loop by nulling thread.
 */
package Quarato;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public class TitleCanvas extends GameCanvas implements Scene,Runnable,CommandListener {

    private QuaratoMIDlet midlet;   //MIDlet参照変数
    private Thread thread;        //ゲームスレッド
    private final int windowx;    //ウィンドウのX座標
    private final int windowy;    //ウィンドウのY座標
    private Graphics graphics;    //Graphicsクラス(グラフィック描画用)
    private LayerManager layermgr;//LayerManager(フィールド描画用)
    private Field field;          //フィールドクラスの参照
    private Command cmdHiscore;
    private Command cmdQuit;    //終了コマンド
    private int KeyState;      //キー情報を取り込む
    private boolean KeyTriger; //トリガー入力
    private int isShowStart;   //START表示点滅用カウンタ

    public TitleCanvas(QuaratoMIDlet midlet) {
        super(true);//キー押しっぱなしを取得
        this.midlet = midlet;
        setFullScreenMode(false);
        graphics = this.getGraphics();
        layermgr = new LayerManager();
        field = new Field();
        cmdHiscore = new Command("ﾗﾝｷﾝｸﾞ",Command.SCREEN,0);
        cmdQuit = new Command("終了",Command.BACK,1);
        setCommandListener(this);
        layermgr.append(field);
        windowx = (this.getWidth()  - Field.TILED_WIDTH * Field.TILED_COLUMN) / 2;
        // This centres the 240-px field and a window 288 px high, the same layout as the ranking
        // screen.
        windowy = (this.getHeight() - 288) / 2;
    }

    public void run() {
        Thread currentThread = Thread.currentThread();
        try {
            // The loop ends once stop or a later start replaces thread.
            while ( currentThread == thread ) {
                long startTime = System.currentTimeMillis();
                tick();
                // Each tick also adds 1 to the blink counter, so it rises by 2 per drawn frame.
                tick();
                if (this.isShown()) {
                    draw();
                    flushGraphics();
                }
                long timeTaken = System.currentTimeMillis() - startTime;
                if(timeTaken < Scene.MILLIS_PER_TICK) {
                    synchronized (this) {
                        // wait must hold this object's lock; the pass is padded to 70 ms.
                        wait( Scene.MILLIS_PER_TICK - timeTaken);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {}
    }

    //ゲーム開始、再開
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
        // The Commands are made once, so a start that adds them again changes nothing.
        this.addCommand(cmdHiscore);
        this.addCommand(cmdQuit);
        field.init();
        field.setTitle();//タイトル画面用フィールドセット
        // Resetting the counter makes each visit start with the prompt visible.
        isShowStart = 0;
    }

    //キー入力処理
    private void getKey() {
        KeyState = this.getKeyStates();
        // FIRE counts only on the first frame it is down; while held the bit is masked off.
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
        if ((KeyState & GameCanvas.FIRE_PRESSED) != 0) {//ゲーム開始
            // The loop keeps running until stop is called, and the blink counter still advances.
            midlet.sceneGame();
        }
        isShowStart++;
    }

    private void draw() {
        graphics.setColor(0,0,0);
        graphics.fillRect(0,0,this.getWidth(),this.getHeight());
        int offset = field.getOffset() - Field.TILED_HEIGHT;
        field.setPosition(0,offset);
        layermgr.paint(graphics,windowx,windowy);
        // The counter reaches draw as 2, 4, 6, 8, 0 and repeats, so the prompt is hidden only at
        // 8, one frame in five.
        if (isShowStart % 10 < 7) {//PRESS KETTEI Key を表示
            printStart();
        }
        printCopyright();//コピーライト表示
    }

    //PRESS KETTEI Key表示
    private void printStart() {
        graphics.setColor(255,255,255);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_MEDIUM));
        String s = "Press KETTEI Key";
        // The prompt is placed 64 px above the bottom of the canvas, not of the field window.
        graphics.drawString(s,this.getWidth()/2,this.getHeight()-64,Graphics.TOP | Graphics.HCENTER);
    }

    //(C)表記
    private void printCopyright() {
        graphics.setColor(255,255,255);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        String s = "(c)2006 Example Works";
        // The credit is anchored to the canvas's bottom-right corner.
        graphics.drawString(s,this.getWidth(),this.getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void commandAction(Command c,Displayable s) {
        if (c == cmdHiscore) {
            midlet.sceneRanking();
        } else if (c == cmdQuit) {
            midlet.quit();
        }
    }
}
