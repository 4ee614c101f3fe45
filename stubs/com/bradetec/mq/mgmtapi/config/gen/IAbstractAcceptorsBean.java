// Stand-in for the management domain's API, written from the installer's calls (see README).
package com.bradetec.mq.mgmtapi.config.gen;

public interface IAbstractAcceptorsBean {

    IAbstractAcceptorListType getAcceptorList();

    interface IAbstractAcceptorListType {
        int getCount();

        /** An acceptor bean, such as an IAcceptorTcpsBean. */
        Object getAcceptorItem(int index);
    }
}
