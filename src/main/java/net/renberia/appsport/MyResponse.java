package net.renberia.appsport;

/**
 * Enveloppe des réponses du serveur : {"data": ...}
 */
public class MyResponse<T> {
    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
