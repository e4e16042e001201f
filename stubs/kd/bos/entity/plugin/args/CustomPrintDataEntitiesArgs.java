// Stand-in for the host platform's CustomPrintDataEntitiesArgs: one data source of a print template.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {
    private final String pageId;
    private final String dataSourceName;
    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String pageId, String dataSourceName, List<DynamicObject> dataEntities) {
        this.pageId = pageId;
        this.dataSourceName = dataSourceName;
        this.dataEntities = dataEntities;
    }

    public String getPageId() {
        return pageId;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
