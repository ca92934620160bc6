package com.xj.solvers;

/**
 * <p>Класс исключений для ошибочного окончания работы поиска</p>
 */

public class nmException extends Exception {
    private String EM = null;

    public nmException(String s) {
        EM = s;
    }

    /**
     * Returns the stored message, or an empty string when none was given.
     */
    public String toString() {
        return (EM != null) ? EM : "";

    }


}
