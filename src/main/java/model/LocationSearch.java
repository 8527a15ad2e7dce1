package model;

/**
 * 搜索建议搜索
 */
public class LocationSearch extends BaseSearch implements Search {

}
