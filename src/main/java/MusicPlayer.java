/*
 * Loops a background MIDI track on a separate thread. The constructor realizes one Player. replay
 * checks the sound settings and starts a new thread that runs run(), which sets an endless loop
 * count and starts playback; stopPlayer stops it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer extends Thread{
    private Player player;
    String label;
    public static long position;
    
    public MusicPlayer(String resourcePath, String type){
        // When GameCanvas.music is already set, player stays null, and replay later returns at
        // once.
        if(GameCanvas.music!=null){
            return;
        }
        
        try{
            player= Manager.createPlayer("o".getClass().getResourceAsStream("/bg.mid"), type);
            player.realize();    
        }catch(Exception e){
        }
       
    }
    
    public int getPlayerState(){
        return player.getState();
    }
    private Player createPlayer(ResourcePack pack, String resourcePath, String type){
        Player p = null;
        try{
        p = Manager.createPlayer(pack.getStream(resourcePath), type); 
        p.realize();
        
        } catch (Exception e){
        }
        return p;
    }
    public void run() {
        try{
            // A loop count of -1 repeats the track indefinitely.
            player.setLoopCount(-1);
            player.start();
        }catch(Exception e){
        }
        
        
	}
    public void stopPlayer(){
        try{
            
            player.stop();
        }catch(Exception e){
            
        }
    }
    
    public void replay(boolean newStart){
        if(player==null){
            return;
        }
        if(GameCanvas.soundEnabled==false ){
            return;
        }
        position = 0;
        // Playback starts only when sound is enabled and settings[0] is non-zero; each call starts
        // a new thread that runs run on this object.
        if(GameCanvas2.settings[0]==0)
            return;
        (new Thread(this)).start();
        
        
                
        
    }
   
}
