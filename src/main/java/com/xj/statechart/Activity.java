package com.xj.statechart;

/**
 * Методы, необходимые для реализации статического перезапуска
 */
public interface Activity {
    /**
     * Implementations may ignore this when nothing waits on static events.
     */
    public void notifyStaticEvent();
    /**
     * Уведомить о том, что контрольное условие сменило значение
     */
    public void notifyChangeEvent();
    public void notifyEvent();
}
