/*
 * Name-entry form for a score given at construction. OK wraps the typed name and that score in a
 * RankingData, hands it to the MIDlet and returns to the title.
 */
package Quarato;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class RegistForm extends Form implements Scene,CommandListener {
    
    private QuaratoMIDlet midlet;
    private TextField txtName;
    private Command cmdOK;
    private int score;//ゲームスコア(これから登録されるスコア)
    
    public RegistForm(QuaratoMIDlet midlet,int score) {
        super("スコア登録");
        this.midlet = midlet;
        this.score = score;
        // The text field starts as "NoName" and accepts at most 8 characters.
        txtName = new TextField("名前を入力:","NoName",8,TextField.ANY);
        cmdOK   = new Command("OK",Command.OK,0);
        setCommandListener(this);
    }
    
    public void start() {
        Thread.yield();
        // The text field and OK command are added on start, not in the constructor.
        this.append(txtName);
        this.addCommand(cmdOK);
    }
    
    public void stop() {
        
    }
    
    public void commandAction(Command c,Displayable s) {
        if (c == cmdOK) {
            RankingData rank = new RankingData();
            rank.name = txtName.getString();
            rank.score = score;
            // The new entry is handed over before switching back to the title scene.
            midlet.setNewRank(rank);
            midlet.sceneTitle();
        }
    }
    
}
