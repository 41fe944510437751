/*
 * One ranking entry: a player name, with "NoName" as its default, and a score starting at 0.
 */
package Quarato;

public class RankingData {
    String name = "NoName";//プレイヤー名
    int score = 0;         //得点(実行時に計測)
}
