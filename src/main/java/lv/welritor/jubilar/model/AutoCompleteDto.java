package lv.welritor.jubilar.model;

import java.io.Serializable;

/**
 * One entry of an autocomplete list or filter: an id, a code (a year, month or account type), the
 * name shown, and the object it stands for.
 */
public class AutoCompleteDto<T> implements Serializable {

    private long id;
    private String code;
    private String name;
    private T object;

    public AutoCompleteDto(long id, String code, String name, T object) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.object = object;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
