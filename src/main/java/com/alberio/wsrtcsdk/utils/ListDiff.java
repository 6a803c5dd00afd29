/*
 * Computes a multiset difference between two lists and returns a bit mask. Value 1 is set when
 * list2 holds items with no match in list1 (added), and value 2 when list1 holds items with no
 * match in list2 (deleted).
 */
package com.alberio.wsrtcsdk.utils;

import java.util.LinkedList;
import java.util.List;

public class ListDiff<E>{
    private List<E> addedItems=new LinkedList<>();
    private List<E> deletedItems=new LinkedList<>();

    public int compareLists(List<E> list1,List<E> list2){
        addedItems.clear();
        deletedItems.clear();
        List<E> clone1=new LinkedList<>();
        for(int i=list1.size()-1;i>-1;i--) {
            clone1.add(list1.get(i));
        }
        boolean existFlag=false;
        int indicator=0b00;
        // Each list2 item consumes at most one equal item of the copy, so duplicates pair one for
        // one. Example: list1 [a,b,b] and list2 [b,c] leave c added and b,a deleted, returning
        // 0b11, that is 3.
        for(int positionAP=list2.size()-1;positionAP>-1;positionAP--) {
            E curItem=list2.get(positionAP);
            existFlag=false;
            for (int positionM = clone1.size() - 1; positionM > -1; positionM--) {
                if (curItem.equals(clone1.get(positionM))) {
                    existFlag=true;
                    list2.remove(positionAP);
                    clone1.remove(positionM);
                    break;
                }
            }
            if(!existFlag){
                addedItems.add(curItem);
            }
        }
        deletedItems=clone1;
        if(addedItems.size()>0){
            indicator=indicator|0b01;
        }
        if(deletedItems.size()>0){
            indicator=indicator|0b10;
        }
        ALog.i("ListComparator","changeFlag = "+indicator+", addList = "+addedItems.toString()+" ,deleteList = "+deletedItems.toString());
        return indicator;
    }

    /**
     * Both getters return the internal lists, which the next compareLists or clearItems empties.
     */
    public List<E> getAddedItems() {
        return addedItems;
    }

    public List<E> getDeletedItems() {
        return deletedItems;
    }

    public void clearItems(){
        addedItems.clear();
        deletedItems.clear();
    }
}
