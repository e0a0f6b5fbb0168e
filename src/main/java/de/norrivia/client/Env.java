/*
 * Holds a shared array of URL strings in one lazily created instance; callers store it with setUrl
 * and read it back through getInstance().
 */
package de.norrivia.client;

public class Env {
    private String[] fUrl = null;
    private static Env fInstance = null;
                
    private Env() {
    }
    
    public static Env getInstance() {
        if (fInstance == null) {
            synchronized(Env.class) {
                if (fInstance == null) {
                    fInstance = new Env();
                }
            }
        }
        return fInstance;
    }
    
    public void setUrl(String[] url) {
        this.fUrl = url;      
    }

    public String[] getUrl() {
        // Returns null until setUrl has been called.
        return fUrl;
    }

}
