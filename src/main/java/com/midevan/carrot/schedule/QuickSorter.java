package com.midevan.carrot.schedule;

/**
 * Comparable 의 compare 결과에 따라 배열을 오름차순으로 정렬한다.
 */
public class QuickSorter
{
    /**
     * data[left..right] 를 정렬한다.
     *
     * @param data
     * @param left
     * @param right
     * @param comp
     */
    public static void quickSort(Object[] data, int left, int right, Comparable comp)
    {
        if (left >= right)
        {
            return;
        }

        Object pivot = data[(left + right) / 2];
        int i = left;
        int j = right;

        while (i <= j)
        {
            while (comp.compare(data[i], pivot) < 0)
            {
                i++;
            }
            while (comp.compare(data[j], pivot) > 0)
            {
                j--;
            }
            if (i <= j)
            {
                Object temp = data[i];
                data[i] = data[j];
                data[j] = temp;
                i++;
                j--;
            }
        }

        quickSort(data, left, j, comp);
        quickSort(data, i, right, comp);
    }
}
