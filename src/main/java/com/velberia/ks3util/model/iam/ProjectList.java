/*
 * One project entry with id, account, name, description, status, Krn and creation time, exposed
 * through plain getters and setters.
 */
package com.velberia.ks3util.model.iam;

import java.util.Date;

public class ProjectList {
    private long ProjectId;
    private String AccountId;
    private String ProjectName;
    private String ProjectDesc;
    private int Status;
    private String Krn;
    /**
     * The getter hands out this same mutable Date, so a caller changing it changes the stored
     * value; unset numeric fields read as 0.
     */
    private Date CreateTime;

    public long getProjectId() {
        return ProjectId;
    }

    public void setProjectId(long projectId) {
        ProjectId = projectId;
    }

    public String getAccountId() {
        return AccountId;
    }

    public void setAccountId(String accountId) {
        AccountId = accountId;
    }

    public String getProjectName() {
        return ProjectName;
    }

    public void setProjectName(String projectName) {
        ProjectName = projectName;
    }

    public String getProjectDesc() {
        return ProjectDesc;
    }

    public void setProjectDesc(String projectDesc) {
        ProjectDesc = projectDesc;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getKrn() {
        return Krn;
    }

    public void setKrn(String krn) {
        Krn = krn;
    }

    public Date getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(Date createTime) {
        CreateTime = createTime;
    }
}
