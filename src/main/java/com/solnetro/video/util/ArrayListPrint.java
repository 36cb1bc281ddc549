/*
 * Static debug helpers that turn slice and shard bookkeeping collections into a string or a single
 * total for logging; each method walks its input once and keeps no state.
 */
package com.solnetro.video.util;

import com.solnetro.reed.solomon.shard.ShardMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ArrayListPrint {
    /**
     * Prints column row of each array, separated by spaces, and stops at the first zero after the
     * first entry, so row values 5, 3, 0, 7 give "5 3"; the first entry is printed even when it is
     * zero.
     */
    public static String printSlicesInt(ArrayList<int[]> list, int row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if(i!=0){
                if(list.get(i)[row]==0){
                    break;
                }
                sb.append(" ");
            }
            sb.append(list.get(i)[row]);
        }
        return sb.toString();
    }

    /**
     * Adds every counter across all lists in int arithmetic, so a total above Integer.MAX_VALUE
     * wraps; an empty map gives 0.
     */
    public static int slicesIntSum(HashMap<Integer, ArrayList<AtomicInteger>> list) {
        int sb = 0;
        for(Object arr : list.values()) {
            for(AtomicInteger i: (ArrayList<AtomicInteger>)arr){
                sb += i.get();
            }
        }
        return sb;
    }

    /**
     * Concatenates the flags with no separator, so [true, false] then [true] gives
     * "truefalsetrue".
     */
    public static String printSlicesBool(ArrayList<boolean[]> list) {
        StringBuilder sb = new StringBuilder();
        for (boolean[] booleans : list) {
            for (boolean aBoolean : booleans) {
                sb.append(aBoolean);
            }
        }
        return sb.toString();
    }

    /**
     * Labels each list by its position in the map's iteration order, not by its key, e.g. "{0=[4,
     * 4], 1=[2]}"; an empty map gives "{}".
     */
    public static String printSlicesShardDataCount(HashMap<Integer, ArrayList<ShardMetadata>> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        int i=0;
        for( ArrayList arr :  list.values()){
            if(i>0){
                sb.append(", ");
            }
            sb.append(i).append("=").append("[");
            int j=0;
            for(ShardMetadata shard : (ArrayList<ShardMetadata>)arr){
                if(j>0){
                    sb.append(", ");
                }
                sb.append(shard.getDataShardCount());
                j++;
            }
            sb.append("]");
            i++;
        }
        sb.append("}");
        return sb.toString();
    }

}
