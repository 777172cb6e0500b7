package com.belrorel.impex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belrorel.core.generic.Generic;
import com.belrorel.core.generic.GenericDAO;
import com.belrorel.impex.dao.ArchiveDAO;
import com.belrorel.util.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class DataServletsTest {

	@BeforeAll
	static void boot() throws Exception {
		Fixture.boot();
	}

	/**
	 * The texts of the elements of the given tag in the servlet's answer, that must be well-formed
	 */
	private static List<String> get(HttpServlet servlet, String tag, String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/data");
		request.addParameter("sid", Fixture.session.getSid());
		for (int i = 0; i < parameters.length; i += 2)
			request.addParameter(parameters[i], parameters[i + 1]);
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(response.getContentAsByteArray()));
		assertEquals("list", xml.getDocumentElement().getTagName());
		List<String> texts = new ArrayList<>();
		NodeList nodes = xml.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}

	private static Archive archive(int type, int status) throws Exception {
		Archive archive = new Archive();
		archive.setName(Fixture.unique("<a&b>"));
		archive.setType(type);
		archive.setStatus(status);
		Context.get().getBean(ArchiveDAO.class).store(archive);
		return archive;
	}

	@Test
	void archivesAreListedByModeStatusAndType() throws Exception {
		Archive open = archive(1, 0);
		Archive finalized = archive(1, 2);
		Archive other = archive(0, 2);
		ArchivesDataServlet servlet = new ArchivesDataServlet();

		List<String> names = get(servlet, "name", "mode", "1");
		assertTrue(names.containsAll(List.of(open.getName(), finalized.getName(), other.getName())), names.toString());
		assertFalse(get(servlet, "name", "mode", "0").contains(open.getName()));

		// listing type 1 without a status leaves out the finalized archives
		names = get(servlet, "name", "mode", "1", "type", "1");
		assertTrue(names.contains(open.getName()));
		assertFalse(names.contains(finalized.getName()) || names.contains(other.getName()));
		names = get(servlet, "name", "mode", "1", "type", "1", "status", "2");
		assertEquals(List.of(finalized.getName()), names.stream().filter(n -> n.startsWith("<a&b>")).toList());
		names = get(servlet, "name", "mode", "1", "status", "2");
		assertTrue(names.containsAll(List.of(finalized.getName(), other.getName())));
		assertFalse(names.contains(open.getName()));
		assertTrue(get(servlet, "statusicon", "mode", "1", "status", "2").contains("lock_finalized"));
	}

	@Test
	void incrementalConfigurationsAreListedByType() throws Exception {
		Generic config = new Generic();
		config.setType(IncrementalArchiveCreator.GENERIC_TYPE);
		config.setSubtype(Fixture.unique("<pre>"));
		config.setInteger1(1L);
		config.setInteger2(7L);
		Context.get().getBean(GenericDAO.class).store(config);
		IncrementalArchivesDataServlet servlet = new IncrementalArchivesDataServlet();

		assertTrue(get(servlet, "prefix", "type", "1").contains(config.getSubtype()));
		assertFalse(get(servlet, "prefix", "type", "0").contains(config.getSubtype()));
	}

	@Test
	void importFoldersNotYetTakenAreListed() throws Exception {
		File importDir = ImpexServiceImpl.getImportDirectory(Fixture.session.getTenantName());
		String free = Fixture.unique("free");
		String taken = Fixture.unique("taken") + ".archive.12";
		assertTrue(new File(importDir, free).mkdirs() && new File(importDir, taken).mkdirs());

		List<String> names = get(new ImpexFoldersDataServlet(), "name");
		assertTrue(names.contains(free));
		assertFalse(names.contains(taken));
	}
}
