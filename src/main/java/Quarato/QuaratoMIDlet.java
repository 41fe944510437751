/*
 * Runs the MIDlet lifecycle and switches between title, game, ranking and score-entry scenes,
 * stopping the old scene before starting and showing the next. Keeps a five-entry ranking in
 * memory, best first: getScoreRank finds where a score would go, and setNewRank pushes the lower
 * entries down before inserting.
 */
package Quarato;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game, switches its scenes and keeps the top 5 while it runs.
 */
public class QuaratoMIDlet extends MIDlet {

    private static Random random = new Random();//ゲーム用乱数
    private Display display;    //ディスプレイ
    private Scene scene;        //現在のシーン
    private RankingData[] rankData = new RankingData[5];//ランキング(上位から)

    public QuaratoMIDlet() {
        for (int i=0; i<rankData.length; i++) {
            rankData[i] = new RankingData();
        }
    }

    //画像読み込み
    static Image createImage(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    //0からn-1の乱数
    static int random(int n) {
        return random.nextInt(n);
    }

    protected void startApp() {
        // display doubles as a first-call flag: startApp runs again on resume after a pause, and
        // only the first call builds the title.
        if (display == null) {//初回のみタイトルを表示
            display = Display.getDisplay(this);
            sceneTitle();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (scene != null) scene.stop();
    }

    //シーン切り替え
    private void changeScene(Scene next) {
        if (scene != null) scene.stop();
        scene = next;
        scene.start();
        display.setCurrent((Displayable)scene);
    }

    void sceneTitle() {
        changeScene(new TitleCanvas(this));
    }

    void sceneGame() {
        changeScene(new QuaratoCanvas(this));
    }

    void sceneRanking() {
        changeScene(new RankingCanvas(this));
    }

    void sceneRegist(int score) {
        changeScene(new RegistForm(this,score));
    }

    //終了
    void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    RankingData[] getRankData() {
        return rankData;
    }

    //スコアが入る順位(0-4)、入らなければ-1
    int getScoreRank(int score) {
        for (int i=0; i<rankData.length; i++) {
            // Strict greater-than means a score equal to an entry goes below it: with 500, 400,
            // 300, 200, 100, a score of 300 gives place 3, and 100 gives -1.
            if (score > rankData[i].score) return i;
        }
        return -1;
    }

    //ランキングに登録(下の順位を1つずつずらす)
    void setNewRank(RankingData rank) {
        int n = getScoreRank(rank.score);
        // Entries move down from the bottom so none is overwritten before it is copied, and the
        // fifth drops off: n = 1 copies slot 3 to 4, 2 to 3, 1 to 2, then writes slot 1.
        for (int i=rankData.length - 1; i>n; i--) {
            rankData[i] = rankData[i - 1];
        }
        rankData[n] = rank;
    }
}
