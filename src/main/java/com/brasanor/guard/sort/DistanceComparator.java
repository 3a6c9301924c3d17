/*
 * Orders branches by the distance in their status string, parsed as a number, nearest first; a
 * non-numeric status throws NumberFormatException.
 */
package com.brasanor.guard.sort;

import com.brasanor.guard.model.BranchInfo;

import java.util.Comparator;

public class DistanceComparator implements Comparator<BranchInfo> {


    public int compareDistance(BranchInfo b1, BranchInfo b2) {
	return new Double(b1.getStatus()).compareTo(new Double(b2.getStatus()));
    }

    @Override
    public int compare(BranchInfo o, BranchInfo o1) {
	return compareDistance(o,o1);
    }
}
