import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public final class GameCanvas extends Canvas implements Runnable {
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int state = 0;
    private boolean[] keyPressed = new boolean[10];
    private int level;
    public static int  lineCount ;
    private String infoText;
    private int mode;
    private static int frameCounter = 0;
    private boolean needsRedraw;
    private int choice;
    private int charIndex;
    private boolean clearedA;
    private boolean clearedB;
    private boolean bgmPlaying;
    private boolean fading;
    private int fireCooldown;
    private int pauseReturnScreen;

    // Maps raw key codes and game actions onto the internal key numbering
    private int translateKey(int keyCode) {
        // abs lets a negative device code and its positive twin, such as -6 and 6, reach the same
        // case below.
        this.charIndex = Math.abs(keyCode);
        int original = this.charIndex;
        try {
            // getGameAction may throw for a code that is not a valid key. The exception is
            // swallowed, so the raw absolute code goes on unchanged.
            switch (getGameAction(keyCode)) {
                case UP:
                    this.charIndex = -1;
                    break;
                case LEFT:
                    this.charIndex = -3;
                    break;
                case RIGHT:
                    this.charIndex = -4;
                    break;
                case DOWN:
                    this.charIndex = -2;
                    break;
            }
        } catch (Exception e) {
        }
        switch (this.charIndex) {
            case 5:
            case 20:
                this.charIndex = -5;
                break;
            case 6:
            case 21:
                this.charIndex = -6;
                break;
            case 7:
            case 22:
                this.charIndex = -7;
                break;
        }
        // Runs last, so a number key keeps its digit code (48 to 57, 35 for '#', 42 for '*') even
        // when getGameAction also mapped it to a direction. Each case also folds a second raw code
        // onto the same value.
        switch (original) {
            case 35:
            case 106:
                this.charIndex = 35;
                break;
            case 42:
            case 117:
                this.charIndex = 42;
                break;
            case 48:
            case 109:
                this.charIndex = 48;
                break;
            case 49:
            case 114:
                this.charIndex = 49;
                break;
            case 50:
            case 116:
                this.charIndex = 50;
                break;
            case 51:
            case 121:
                this.charIndex = 51;
                break;
            case 52:
            case 102:
                this.charIndex = 52;
                break;
            case 53:
            case 103:
                this.charIndex = 53;
                break;
            case 54:
            case 104:
                this.charIndex = 54;
                break;
            case 55:
            case 118:
                this.charIndex = 55;
                break;
            case 56:
            case 98:
                this.charIndex = 56;
                break;
            case 57:
            case 110:
                this.charIndex = 57;
                break;
        }
        return this.charIndex;
    }

    public final void keyPressed(int keyCode) {
        int action = translateKey(keyCode);
        if (state == 6 || state == 4) {
            int act = action;
            GameCanvas game = this;
            // Scrolling up adds one font height only while the offset is negative. It can end
            // above zero if the offset is not a multiple of the height.
            if ((isSameValue(act, -1) || isSameValue(act, 50)) && frameCounter < 0) {
                frameCounter += Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            }
            // Scrolling down stops at -(lineCount*h - 120). For h = 12 and lineCount = 20 the
            // limit is -120, so at most ten steps of 12.
            if ((isSameValue(act, -2) || isSameValue(act, 56)) && frameCounter > -(lineCount * Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() - 120)) {
                frameCounter -= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            }
        }
        keyPressed[0] = true;
        if (action == 50 || action == -1) {
            keyPressed[1] = true;
        } else if (action == 56 || action == -2) {
            keyPressed[2] = true;
        } else if (action == 52 || action == -3) {
            keyPressed[3] = true;
        } else if (action == 54 || action == -4) {
            keyPressed[4] = true;
        } else if (action == 53 || action == -5) {
            keyPressed[5] = true;
        } else if (action == -6) {
            keyPressed[6] = true;
        } else if (action == -7) {
            keyPressed[7] = true;
        } else if (action == 48) {
            keyPressed[8] = true;
        } else if (action == 49) {
            // With clearedA already set, '1' presses left and sets bgmPlaying so that its release
            // also clears left. Otherwise it presses up and sets clearedB, which blocks later '1'
            // presses.
            if (choice != 1 && !clearedB) {
                if (clearedA) {
                    keyPressed[3] = true;
                    bgmPlaying = true;
                } else {
                    keyPressed[1] = true;
                    clearedB = true;
                    fireCooldown = 0;
                }
            }
        } else if (action == 51) {
            // This mirrors '1': with clearedB set it presses right and records fading; otherwise
            // it presses up and sets clearedA.
            if (choice == 1) {
                keyPressed[1] = true;
            } else if (!clearedA) {
                if (clearedB) {
                    keyPressed[4] = true;
                    fading = true;
                } else {
                    keyPressed[1] = true;
                    clearedA = true;
                    fireCooldown = 0;
                }
            }
        } else if (action == 35) {
            keyPressed[9] = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int action = translateKey(keyCode);
        // Any release clears slots 0 and 5, even while another key is still held.
        keyPressed[0] = false;
        keyPressed[5] = false;
        if (action == 50 || action == -1) {
            keyPressed[1] = false;
        } else if (action == 56 || action == -2) {
            keyPressed[2] = false;
        } else if (action == 52 || action == -3) {
            keyPressed[3] = false;
        } else if (action == 54 || action == -4) {
            keyPressed[4] = false;
        } else if (action == 53 || action == -5) {
            keyPressed[5] = false;
        } else if (action == -6) {
            keyPressed[6] = false;
        } else if (action == -7) {
            keyPressed[7] = false;
        } else if (action == 48) {
            keyPressed[8] = false;
        } else if (action == 49) {
            if (choice == 1) {
                keyPressed[1] = false;
            } else {
                if (bgmPlaying) {
                    bgmPlaying = false;
                    keyPressed[3] = false;
                }
                keyPressed[1] = false;
            }
        } else if (action == 51) {
            if (choice == 1) {
                keyPressed[1] = false;
            } else {
                if (fading) {
                    fading = false;
                    keyPressed[4] = false;
                }
                keyPressed[1] = false;
            }
        } else if (action == 35) {
            keyPressed[9] = false;
        }
    }

    private void clearKeys() {
        for (int i = 0; i < keyPressed.length; i++) {
            keyPressed[i] = false;
        }
    }

    protected final void hideNotify() {
        // The guard keeps a second hide from overwriting the saved screen with 96.
        if (!needsRedraw && state != 96) {
            pauseReturnScreen = state;
            state = 96;
        }
    }
}
