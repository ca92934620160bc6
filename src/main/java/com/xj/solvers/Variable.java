package com.xj.solvers;

/**
 * Доступ к полям, имеющим числовые значения. Это могут быть поля
 * текущего объекта расчета или поля любого другого объекта.
 * В результате удается отвязать расчет от
 * непосредственной работы с математическим содержательным описаниями моделей.
 * @see BaseFunction
 */

public interface Variable {
    /**Задать значение переменной.
     * @param value - задаваемое значение.
     */
    public void set(Object value);

    /** Задать значение переменной. Параметр - число.
     * @param value - задаваемое значение.
     */
    public void setDoubleValue(double value);

    /**Получить значение.
     * @return значение переменной
     */
    public Object get();

    /**Получить значение как вещественное число.
     * @return вещественное значение поля/переменной.
     */
    public double getDoubleValue();

    /**
     * Поместить значение переменной в массив.
     * @param pointer - массив-приемник.
     * @param start - начальный элемент массива, куда следует поместить значение.
     * @return индекс следующего свободного элемента в массиве.
     */
    public int copyToArray(final Object pointer, final int start);


    /**
     * Получить значение переменной из массива.
     * @param pointer - массив с данными.
     * @param start - позиция, с которой в массиве будут читаться данные
     * @return - индекс позиции массива, с которой можно продолжить извлечение данных.
     */
    public int copyFromArray(final Object pointer, final int start);

    /**
     * Количество вычисляемых полей
     * @return Int
     */
    public int getElements();

    /**
     * Связать значения переменной с действием.
     * @param action BaseFunction
     *
     */
    public void assign(final BaseFunction action);

    /**
     * Сохранить текущую точку значения для механизма задержки.
     */
    public void saveDelayPoint();
}
