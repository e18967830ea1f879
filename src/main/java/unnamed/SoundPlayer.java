/*
 * Wraps one MMAPI Player for a MIDI resource named by TextRenderer.getString(id). Only the flag
 * value 0x10000004 loads anything, and every public method except play acts only when bit
 * 0x10000000 of the flags is set. play closes and recreates the player each time, so the resource
 * is reloaded on every start. The stored volume is reapplied whenever a player is created.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    
    private Player player;              // 媒体播放对象

    private VolumeControl volumeControl;
    private int soundId;                // 声音文件id
    private int flags;                  // 声音文件标志 类型及存储方式
    /**
     * Stays -1 until setVolume runs; after that it is clamped to 0-100.
     */
    private int volume;                 // 音量

    private boolean enabled;            // 游戏是否启用了音乐播放器播放音乐

    public SoundPlayer(int id, int flag) {
        player = null;
        volumeControl = null;
        soundId = -1;
        flags = -1;
        volume = -1;
        enabled = true;
        // soundId is kept so that play can reload the same resource after stop drops the player.
        soundId = id;
        load(id, flag);
    }

    // 根据声音资源id加载不同类型的音频文件   
    private void load(int id, int flag) {
        // 设置音频文件类型
        flags = flag;
        String filename = TextRenderer.getString(id);
        // Any other flag leaves player null.
        if (flags == 0x10000000 + 4) {
            loadMidi(filename);
        }
    }

    // 加载MIDI类型音频文件
    private void loadMidi(String filename) {
        if (flags == 0x10000000 + 4) {
            createPlayer(filename, "audio/midi");
        }
    }

    // 创建音频播放对象并初始化音量
    private void createPlayer(String filename, String contentType) {
        // Polls until the player reports REALIZED before asking it for controls. Failures are
        // ignored, which leaves volumeControl unset.
        try {
            // 创建音频文件流
            InputStream is = getClass().getResourceAsStream(filename);
            // 创建最基本的Player播放器对象
            player = Manager.createPlayer(is, contentType);
            // 执行player的realize函数做 预加载工作
            player.realize();
            // 等待player进入REALIZED状态
            while (player.getState() != Player.REALIZED)
            {
                ; // 空循环
            }
            // 初始化音量
            initVolume();
        } catch (IOException ex) {
        } catch (MediaException ex) {
        }
    }

    // 获取音量控制
    private void initVolume() {
        // 获得当前播放器player的音量控制volumeControl对象
        volumeControl = (VolumeControl) player.getControl("VolumeControl");
        // A player made again by play keeps the volume last set.
        if (volume >= 0 && volumeControl != null)
            volumeControl.setLevel(volume);
    }

    // 播放
    public final void play(int count) {
        // A disabled player never starts; enabled is set only in the constructor, to true.
        if (!enabled)
            return;
        // stop() closes the player and sets it to null. Every play therefore reloads the resource
        // before prefetching.
        stop();
        try {
            if ((flags & 0x10000000) != 0) {
                if (player == null) {
                    load(soundId, flags);
                }
                // count goes to setLoopCount: -1 loops forever and 1 plays once.
                player.prefetch();
                while (player.getState() != Player.PREFETCHED) {
                    ; // 空循环
                }
                Thread.sleep(0);
                player.setLoopCount(count);
                player.start();
            }
        } catch (MediaException ex) {
        } catch (Exception ex) {
        }
    } // 播放

    // 停止
    public final void stop() {
        try {
            if ((flags & 0x10000000) != 0) {
                // Only a started player is stopped, but every player is then released and closed.
                // Dropping the reference makes the next play reload.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
                player.deallocate();
                player.close();
                player = null;
                System.gc();
            }
        } catch (MediaException ex) {
        } catch (Exception ex) {
        }
    } // 停止

    // 音频文件是否停止了播放
    public final boolean isStopped() {
        boolean ret = false;
        if ((flags & 0x10000000) != 0) {
            // Counts as stopped when no player exists. Returns false when the flag bit is clear.
            ret = (player == null || player.getState() != Player.STARTED);
        }
        return ret;
    }

    // 获取音量
    public final int getVolume() {
        // Returns the stored level, not the control's, so it is -1 before any setVolume.
        int ret = -1;
        try {
            if ((flags & 0x10000000) != 0) {
                ret = volume;
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    // 设置音量
    public final void setVolume(int level) {
        try {
            if ((flags & 0x10000000) != 0) {
                // Example: 150 is stored as 100 and -5 as 0. The level is stored before setLevel,
                // so if no control exists yet, initVolume applies it after the next reload.
                volume = level;
                if (volume < 0)
                    volume = 0;
                else if (volume > 100)
                    volume = 100;
                volumeControl.setLevel(volume);
            }
        } catch (Exception ex) {
        }
    }

}
