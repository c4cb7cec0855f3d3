import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Stand-in for the SMS-billing service's settings reader. It reads the settings file that ships
 * with the game (UTF-8 lines of key=value, "\n" in a value is a line break) and answers the
 * getters from it. The status is 1 when the file was read and 0 when it was not.
 */
public final class AppConfig {
    private String text = "";
    private int status;

    /** The model names the handset the settings were made for; one file serves every model. */
    public AppConfig(String path, String model) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            byte[] buffer = new byte[4096];
            int n;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            text = "\n" + new String(bytes.toByteArray(), "UTF-8").replace('\r', '\n') + "\n";
            status = 1;
        } catch (Exception e) {
            status = 0;
        }
    }

    private String get(String key) {
        int start = text.indexOf("\n" + key + "=");
        if (start < 0) {
            return null;
        }
        start += key.length() + 2;
        String value = text.substring(start, text.indexOf('\n', start));
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                out.append('\n');
                i++;
            } else {
                out.append(value.charAt(i));
            }
        }
        return out.toString();
    }

    private int getInt(String key) {
        try {
            return Integer.parseInt(get(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean getFlag(String key) {
        return "true".equals(get(key));
    }

    public int getStatus() {
        return status;
    }

    public int getTotalCoins() {
        return getInt("totalCoins");
    }

    public int getCoinsPerLevel() {
        return getInt("coinsPerLevel");
    }

    public String getInfoText() {
        return get("infoText");
    }

    public boolean hasMoreCards() {
        return getFlag("moreCards");
    }

    public String getAccessUrl() {
        return get("accessUrl");
    }

    public boolean isActivated() {
        return getFlag("activated");
    }

    public int getEffectCount() {
        return getInt("effectCount");
    }

    public boolean isTrial() {
        return getFlag("trial");
    }

    public String getString(int index) {
        return get("string" + index);
    }
}
