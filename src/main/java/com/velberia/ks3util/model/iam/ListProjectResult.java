/*
 * Holds a project listing: a Total count and the ProjectList entries, which are stored and
 * returned as the same list reference.
 */
package com.velberia.ks3util.model.iam;

import java.util.List;

public class ListProjectResult {
    private int Total ;
    private  List<ProjectList> ProjectList;


    public int getTotal() {
        return Total;
    }

    public void setTotal(int total) {
        Total = total;
    }

    public List<com.velberia.ks3util.model.iam.ProjectList> getProjectList() {
        return ProjectList;
    }

    public void setProjectList(List<com.velberia.ks3util.model.iam.ProjectList> projectList) {
        ProjectList = projectList;
    }


}
