/*
 * Holds one catalogue entry: the id matched against favourite keys, the title shown in the list,
 * and the fileName naming both the raw resource and the copied mp3.
 */
package vgs.com.videogameringtones.model;

public class Ringtone {

    private String id;
    private String title;
    private String fileName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
