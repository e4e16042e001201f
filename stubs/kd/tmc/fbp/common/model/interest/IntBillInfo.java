// Stand-in for the shared treasury library's interest calculation result: its detail lines.
package kd.tmc.fbp.common.model.interest;

import java.util.ArrayList;
import java.util.List;

public class IntBillInfo {
    private List<IntBillDetailInfo> details = new ArrayList<>();

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }
}
